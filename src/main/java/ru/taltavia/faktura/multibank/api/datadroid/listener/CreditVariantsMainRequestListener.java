package ru.taltavia.faktura.multibank.api.datadroid.listener;

import android.os.Bundle;

import ru.taltavia.faktura.multibank.model.creditvariants.CreditVariantsTO;
import ru.taltavia.faktura.multibank.ui.fragment.CreditApplicationFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CreditApplicationsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CreditProductsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CreditVariantsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;

public class CreditVariantsMainRequestListener extends InsteadOfContentRequestListener<DataDroidFragment> {

    private Long ppriD;
    private Boolean isBanner;

    public CreditVariantsMainRequestListener(CreditProductsFragment fragment, Long ppriD, boolean isBanner) {
        super(fragment, null);
        this.ppriD = ppriD;
        this.isBanner = isBanner;
    }

    @Override
    public void setBundle(Bundle bundle) {
        CreditVariantsTO creditProductsVariants = bundle.getParcelable("json/getCreditProductsVariants");
        if (creditProductsVariants != null) {
            if (creditProductsVariants.getCreditProducts() != null) {
                if (!isBanner) {
                    ((CreditProductsFragment) fragment).requestFromFloatActionOldForm(creditProductsVariants);
                } else {
                    if (ppriD == null || ppriD == 0) {
                        fragment.replaceLastFragment(new CreditApplicationsFragment());
                    } else {
                        ((CreditProductsFragment) fragment).requestFromMainPageOldForm();
                    }
                }
            } else {
                if (creditProductsVariants.getCreditApplications().size() != 1) {
                    fragment.replaceLastFragment(CreditApplicationsFragment.newInstanceForNewCreditVariants(creditProductsVariants));
                } else {
                    if (creditProductsVariants.getCreditApplications().get(0).getCreditVariant() == null) {
                        fragment.replaceLastFragment(CreditApplicationFragment.newInstance(CreditApplicationsFragment.convertToCreditApplication(creditProductsVariants.getCreditApplications().get(0)), false));
                    } else {
                        CreditVariantsFragment fragmentDest =
                                CreditVariantsFragment.newInstance(creditProductsVariants, 0, false, creditProductsVariants.getCreditApplications().get(0).getPprId());
                        fragment.replaceLastFragment(fragmentDest);
                    }
                }
            }
        }
    }
}
