/*
 * Shows one billing-table row as an editable form and writes changed cell values back into that
 * row. newInstance packs the row and its request key into the arguments, and requestData unpacks
 * them. createForm then builds the form from the row and takes the currency from the parent
 * payment screen. On the button press, each changed cell becomes the field's new default, and the
 * parent is told which table changed before the screen closes.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.model.forms.BillingTable;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.network.request.Request;

public class ServiceRowTableFragment extends FormFragment {

    private static final String ROW_KEY = "row_key";
    private static final String REQ_KEY = "req_key";
    private BillingTable.Row row;
    private String reqKey;

    /**
     * Returns null when the parent or row is missing, so callers must check the result; the parent
     * becomes the target fragment that setTitle and onBtnClick call back to.
     */
    public static Fragment newInstance(DataDroidFragment parent, BillingTable.Row row, String reqKey) {
        if (parent == null || row == null)
            return null;
        Fragment fragment = new ServiceRowTableFragment();
        fragment.setTargetFragment(parent, 42);
        Bundle bundle = new Bundle();
        bundle.putParcelable(ROW_KEY, row);
        bundle.putString(REQ_KEY, reqKey);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void requestData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Row and key stay null if no arguments were set, and createForm then builds nothing.
            row = bundle.getParcelable(ROW_KEY);
            reqKey = bundle.getString(REQ_KEY);
        }
    }

    @Override
    protected Request createRequest() {
        return null;
    }

    @Override
    protected void createForm() throws NoPayAccountsException {
        if (row == null)
            return;
        formLayout.createForm(row, this);
        viewsState.setBtnText(R.string.continue_btn);
        Fragment fragment = getTargetFragment();
        if (fragment instanceof ServicePaymentFragment) {
            ServicePaymentFragment paymentFragment = (ServicePaymentFragment) fragment;
            // Matches the form's currency to the one already chosen on the parent payment screen,
            // when the parent is of that type.
            formLayout.currencyChange(paymentFragment.getCurrentCurrency());
        }
    }

    @Override
    public void setTitle() {
        Fragment fragment = getTargetFragment();
        // The title comes from the parent fragment, so this screen shows the parent's title.
        if (fragment instanceof DataDroidFragment)
            ((DataDroidFragment) fragment).setTitle();
    }

    @Override
    public void onBtnClick() {
        if (!validate())
            return;
        boolean change = false;
        // Each non-null cell is matched to its form control by the cell's request key; cells
        // without a control keep their old default.
        for (Field field : row.getCells()) {
            if (field != null) {
                ValidateControl formField = formLayout.getValidateControl(field.getReqKey());
                if (formField != null) {
                    String defValue = field.getDefValue();
                    String value = formField.getValue();
                    // For example, a default of "100" and an entered "150" sets the default to
                    // "150" and marks the row as changed.
                    if (!StringUtils.compare(defValue, value)) {
                        field.setDefValue(value);
                        change = true;
                    }
                }
            }
        }
        // The parent is notified only when at least one cell value changed; the screen closes in
        // either case once validation passes.
        if (change) {
            Fragment fragment = getTargetFragment();
            if (fragment instanceof ServicePaymentFragment)
                ((ServicePaymentFragment) fragment).onTableChangeEvent(reqKey);
        }
        getActivity().onBackPressed();
    }
}
