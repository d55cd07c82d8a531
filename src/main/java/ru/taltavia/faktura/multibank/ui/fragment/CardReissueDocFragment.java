/*
 * Shows the detail page of a card reissue request, built from a parcelable document argument and
 * from view data restored from saved state. The product name is always read from the document. The
 * status, account, bank, blocking flag and issuing branch are read only from the restored view
 * data. onSaveInstanceState writes that data under the key that setDocViewData reads, and the
 * email dialog for the printed form is built from the document id.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.CardReissueDoc;
import ru.taltavia.faktura.multibank.model.CardReissueDocView;
import ru.taltavia.faktura.multibank.ui.dialog.SendPrintedFormByEmailDialog;
import ru.taltavia.faktura.multibank.ui.view.StateView;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

/**
 * Детальная страница заявки на перевыпуск карты
 */
public class CardReissueDocFragment extends AbstractDocFragment {
    /**
     * Null unless restored from saved state; every row that depends on it is skipped when it is
     * null.
     */
    protected CardReissueDocView docView;

    /**
     * Создаёт фрагмент детальной страницы заявки на перевыпуск карты.
     *
     * @param doc - экземпляр CardReissueDoc
     * @return Фрагмент Detail Page
     */
    public static Fragment newInstance(CardReissueDoc doc) {
        CardReissueDocFragment fragment = new CardReissueDocFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_doc_for_fragment_key", doc);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void setDocViewData(Bundle savedInstanceState) {
        docView = savedInstanceState == null ? null : savedInstanceState.getParcelable("saved_bundle_data");
        propsHelper.addTitle(getString(R.string.application_for_product, StringUtils.generateHint(doc.getNumber(), doc.getDate(), true)));
        // This row is added before the null check, so it appears even when there is no restored
        // view data.
        propsHelper.addPropsView(R.string.reissue_card, doc.getProductName());
        if (docView != null) {
            ((StateView) viewState.getContent().findViewById(R.id.state)).setStates(doc, docView.getStates(), getActivity());
            propsHelper.addPropsView(R.string.open_to_the_account, docView.getAccountNumber());
            propsHelper.addPropsView(R.string.in_the_bank, docView.getBank());
            // The boolean is shown as the localized yes or no string.
            propsHelper.addPropsView(R.string.the_current_card_must_be_blocked, docView.isBlockCard() ? getString(R.string.yes) : getString(R.string.no));
            // The issuing branch is optional; when it is absent, the row is left out.
            if (docView.getOfficeTO() != null) {
                propsHelper.addPropsView(R.string.branch_issuing_a_new_card, StringUtils.join(docView.getOfficeTO().getName(), docView.getOfficeTO().getHint()));
            }
        }
        viewState.setContentShow();
    }

    @Override
    public DialogFragment createSendPrintedFormDialog() {
        // Passes the document id to the email dialog under the "cardReissueDocId" key.
        return SendPrintedFormByEmailDialog.newInstance("cardReissueDocId", doc.getId());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("saved_bundle_data", docView);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_card_reissue_doc_detail", null);
    }
}
