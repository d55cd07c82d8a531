/*
 * Shows the details of a virtual-card issue document and switches the options menu between
 * send-only and send-and-revoke. The view model comes from Koin in the constructor. onCreateView
 * subscribes to its two LiveData streams. setDocViewData fills the property rows from the
 * parcelable VCardIssueDocView and pushes its revoke flag and revoke info into the view model,
 * whose observers then rebuild the menu and show or hide the revoke block. docView is saved under
 * "saved_bundle_data", the same key setDocViewData reads from the bundle it is given.
 */
package ru.taltavia.faktura.multibank.ui.fragment.vcard_issue_doc_fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.koin.java.standalone.KoinJavaComponent;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.RevokeType;
import ru.taltavia.faktura.multibank.model.VCardIssueDoc;
import ru.taltavia.faktura.multibank.model.VCardIssueDocView;
import ru.taltavia.faktura.multibank.ui.dialog.SendPrintedFormByEmailDialog;
import ru.taltavia.faktura.multibank.ui.fragment.AbstractDocFragment;
import ru.taltavia.faktura.multibank.ui.fragment.revoke_reason_fragment.RevokeReasonFragment;
import ru.taltavia.faktura.multibank.ui.view.StateView;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class VCardIssueDocFragment extends AbstractDocFragment {

    /**
     * Resolved through Koin in the constructor, so it already exists when onCreateView registers
     * its observers.
     */
    private IVCardIssueDocFragmentViewModel vCardIssueDocFragmentViewModel;

    /**
     * Last value delivered by canRevokeData and read by onCreateOptionsMenu. It starts false, so
     * the send-only menu is used until the view model reports otherwise.
     */
    private boolean canRevoke;

    private TextView
        revokeInfoStatus,
        revokeInfoReason,
        revokeInfoDate;

    private View revokeInfoView;

    /**
     * Stays null until setDocViewData receives a bundle holding it; while null, the state, amount
     * and account rows are not added.
     */
    private VCardIssueDocView docView;

    public VCardIssueDocFragment() {
        vCardIssueDocFragmentViewModel = KoinJavaComponent.get(IVCardIssueDocFragmentViewModel.class);
    }

    /**
     * Packs the document into the fragment arguments as a parcelable under
     * "arg_doc_for_fragment_key".
     */
    public static Fragment newInstance(VCardIssueDoc doc) {
        Fragment fragment = new VCardIssueDocFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("arg_doc_for_fragment_key", doc);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the layout, so it must contain the revokeInfo views looked up
        // below.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        revokeInfoView = view.findViewById(R.id.revokeInfo);
        revokeInfoStatus = view.findViewById(R.id.revokeInfoStatus);
        revokeInfoReason = view.findViewById(R.id.revokeInfoReason);
        revokeInfoDate = view.findViewById(R.id.revokeInfoDate);

        // Each new flag is stored and the menu is invalidated, which makes onCreateOptionsMenu run
        // again with the new value.
        vCardIssueDocFragmentViewModel.canRevokeData().observe(this, canRevoke -> {
            this.canRevoke = canRevoke;
            invalidateOptionsMenu();
        });

        vCardIssueDocFragmentViewModel.revokeInfoData().observe(this, revokeInfo -> {
            // The block is hidden when there is no revoke info or when status comment, reason and
            // date are all empty. If only the date is set, the block is shown with an empty status
            // line. A non-null revokeInfo must have a non-null status.
            if (revokeInfo == null ||
                (
                    revokeInfo.getStatus().getComment().isEmpty() &&
                        revokeInfo.getReason().isEmpty() &&
                        revokeInfo.getDate().isEmpty()
                )
            ) {
                revokeInfoView.setVisibility(View.GONE);
            } else {
                revokeInfoView.setVisibility(View.VISIBLE);
                revokeInfoStatus.setText(revokeInfo.getStatus().getComment());
                revokeInfoReason.setText(getString(R.string.revoke_reason_text, revokeInfo.getReason()));
                // The label and the date are joined with no separator, so any spacing has to come
                // from the revoke_date string.
                String rawDate = getString(R.string.revoke_date) +
                    revokeInfo.getDate();
                revokeInfoDate.setText(rawDate);
            }
        });


        return view;
    }

    @Override
    public void setDocViewData(Bundle data) {
        // A null bundle, or one without this key, leaves docView null. In that case only the title
        // is added before the content is shown.
        this.docView = data == null ? null : data.getParcelable("saved_bundle_data");
        // Uses the number and date of doc, so doc must already be set when this runs.
        propsHelper.addTitle(
                getString(
                        R.string.application_for_product,
                        StringUtils.generateHint(
                                doc.getNumber(),
                                doc.getDate(),
                                true
                        )
                )
        );
        if (docView != null) {
            StateView stateView = viewState.getContent().findViewById(R.id.state);
            stateView.setStates(doc, docView.getStates(), getActivity());
            propsHelper.addPropsView(R.string.virtual_card_attach_to, docView.getLinkToAccount());
            // All three sums are shown in RUB whatever the document holds.
            propsHelper.addDetailSum(R.string.virtual_card_add_funds, docView.getAmount(), ru.taltavia.faktura.multibank.model.Currency.RUB);
            propsHelper.addDetailSum(R.string.virtual_card_commission, docView.getCommissionAmount(), ru.taltavia.faktura.multibank.model.Currency.RUB);
            propsHelper.addDetailSum(R.string.virtual_card_total, docView.getTotalAmount(), ru.taltavia.faktura.multibank.model.Currency.RUB);
            propsHelper.addPropsView(R.string.virtual_card_account_to_debit_doc, docView.getAccountDebitNumber());

            // These updates feed the observers registered in onCreateView, which refresh the menu
            // and the revoke block.
            vCardIssueDocFragmentViewModel.updateCanRevoke(docView.isCanRevoke());
            vCardIssueDocFragmentViewModel.updateRevokeInfo(docView.getRevokeInfo());
        }
        // Runs in both branches, so the content is shown even when docView is missing.
        viewState.setContentShow();
    }

    @Override
    public DialogFragment createSendPrintedFormDialog() {
        // The email dialog identifies the document by its id under the key "vCardIssueDocId".
        return SendPrintedFormByEmailDialog.newInstance(
                "vCardIssueDocId", doc.getId()
        );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when docView is null, in which case a later read returns null.
        outState.putParcelable("saved_bundle_data", docView);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView(
                "screen_card_v_issue_doc_detail",
                null
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps repeated invalidations from stacking items from both menu
        // resources.
        menu.clear();
        if (canRevoke) {
            inflater.inflate(R.menu.menu_send_and_revoke, menu);
        } else {
            inflater.inflate(R.menu.menu_send_application, menu);
        }
    }

    @Override
    public void createRevokeReasonFragment() {
        // Opens the revoke-reason screen for this document, typed as a virtual-card issue.
        innerClick(RevokeReasonFragment.Companion.newInstance(RevokeType.VCARD_ISSUE, doc.getId()));
    }
}
