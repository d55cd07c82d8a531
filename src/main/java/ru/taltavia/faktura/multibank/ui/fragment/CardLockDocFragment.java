/*
 * Shows the detail page of a card lock or unlock request. The document comes in as a parcelable
 * argument, and view data restored from saved state fills the status row and the detail rows. The
 * send menu item is hidden and no printed-form dialog is returned. The view data survives
 * recreation only because onSaveInstanceState and setDocViewData use the same bundle key.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.AbstractDocView;
import ru.taltavia.faktura.multibank.model.CardLockDocView;
import ru.taltavia.faktura.multibank.model.Document;
import ru.taltavia.faktura.multibank.model.freedoc.CardLockDoc;
import ru.taltavia.faktura.multibank.ui.view.StateView;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class CardLockDocFragment extends AbstractDocFragment {
    /**
     * Typed as the base view class, so it keeps whatever subtype was restored, but detail rows are
     * added only when it is a CardLockDocView.
     */
    protected AbstractDocView docView;

    /**
     * Создаёт фрагмент детальной страницы заявки на блокировку карты.
     *
     * @param doc - экземпляр CardLockDoc
     * @return Фрагмент Detail Page
     */
    public static Fragment newInstance(CardLockDoc doc) {
        CardLockDocFragment fragment = new CardLockDocFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_doc_for_fragment_key", doc);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.send_btn).setVisible(false);
    }

    @Override
    public void setDocViewData(Bundle savedInstanceState) {
        CardLockDocView docView = null;
        // With no saved state the field is reset to null, so only the title is added and the page
        // shows without a status row or details.
        this.docView = savedInstanceState == null ? null : savedInstanceState.getParcelable("saved_bundle_data");
        // This local variable hides the field and is set only when the restored object is a
        // CardLockDocView; any other subtype still fills the status row below but adds no details.
        if (this.docView instanceof CardLockDocView) docView = (CardLockDocView) this.docView;

        propsHelper.addTitle(getString(R.string.application_for_product, StringUtils.generateHint(doc.getNumber(), doc.getDate(), true)));
        if (this.docView != null)
            ((StateView) viewState.getContent().findViewById(R.id.state)).setStates(doc, this.docView.getStates(), getActivity());
        if (docView != null) {
            propsHelper.addPropsView(R.string.detail_card, docView.getCardNumber());
            propsHelper.addPropsView(R.string.in_the_bank, docView.getBankNameAndBic());
            propsHelper.addPropsView(R.string.choose_reason_of_lock, docView.getComment());
        }


        viewState.setContentShow();
    }

    @Override
    public void onScreenView() {
        // A CARD_LOCK document logs "screen_card_lock_doc_detail"; any other kind logs
        // "screen_card_unlock_doc_detail".
        Analytics.onScreenView("screen_card" + (getDoc().getKind() == Document.DocKind.CARD_LOCK ? "_lock" : "_unlock") + "_doc_detail", null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key that setDocViewData reads, so the restored data reappears after
        // recreation; a null field is stored as null.
        outState.putParcelable("saved_bundle_data", docView);
    }

    @Override
    public DialogFragment createSendPrintedFormDialog() {
        return null;
    }
}
