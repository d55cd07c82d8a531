/*
 * Shows one early loan repayment application: the passed document supplies the number, date and
 * product name, while a parcelable detail view taken from a bundle adds the contract, bank,
 * amount, reduction mode and comment. setDocViewData pushes the detail view's revoke flag and
 * revoke info into a view model, and the observers set up in onCreateView then show or hide the
 * revoke panel and rebuild the options menu. onSaveInstanceState stores the detail view under the
 * same key that setDocViewData looks up. The revoke action opens a reason screen for this
 * document's id.
 */
package ru.taltavia.faktura.multibank.ui.fragment.loan_early_repayment_doc_fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.koin.java.standalone.KoinJavaComponent;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankInfo;
import ru.taltavia.faktura.multibank.model.EarlyRepaymentParams;
import ru.taltavia.faktura.multibank.model.LoanEarlyRepaymentDoc;
import ru.taltavia.faktura.multibank.model.LoanEarlyRepaymentDocView;
import ru.taltavia.faktura.multibank.model.RevokeType;
import ru.taltavia.faktura.multibank.ui.dialog.SendPrintedFormByEmailDialog;
import ru.taltavia.faktura.multibank.ui.fragment.AbstractDocFragment;
import ru.taltavia.faktura.multibank.ui.fragment.revoke_reason_fragment.RevokeReasonFragment;
import ru.taltavia.faktura.multibank.ui.view.StateView;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class LoanEarlyRepaymentDocFragment extends AbstractDocFragment {

    /**
     * Stays null when setDocViewData gets no bundle; then only the title and product rows are
     * shown and the view model is never updated.
     */
    private LoanEarlyRepaymentDocView docView;

    /**
     * Resolved through Koin in the constructor, so it already exists when onCreateView registers
     * its observers.
     */
    private ILoanEarlyRepaymentDocFragmentViewModel loanEarlyRepaymentDocFragmentViewModel;

    private TextView revokeInfoReason, revokeInfoDate, revokeInfoStatus;
    private View revokeInfoView;
    /**
     * Holds the latest value from canRevokeData and starts false, so the send-only menu is used
     * until a value arrives.
     */
    private boolean canRevoke;

    /**
     * The document travels in the arguments bundle rather than a constructor parameter, because
     * the framework recreates fragments through the no-argument constructor.
     */
    public static Fragment newInstance(LoanEarlyRepaymentDoc doc) {
        Fragment fragment = new LoanEarlyRepaymentDocFragment();

        Bundle args = new Bundle();
        args.putParcelable("arg_doc_for_fragment_key", doc);
        fragment.setArguments(args);

        return fragment;
    }

    public LoanEarlyRepaymentDocFragment() {
        loanEarlyRepaymentDocFragmentViewModel = KoinJavaComponent.get(ILoanEarlyRepaymentDocFragmentViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        revokeInfoView = contentView.findViewById(R.id.revokeInfo);
        revokeInfoStatus = contentView.findViewById(R.id.revokeInfoStatus);
        revokeInfoReason = contentView.findViewById(R.id.revokeInfoReason);
        revokeInfoDate = contentView.findViewById(R.id.revokeInfoDate);

        // The observer is tied to the fragment's lifecycle, and the menu is invalidated so that
        // onCreateOptionsMenu runs again with the new flag.
        loanEarlyRepaymentDocFragmentViewModel.canRevokeData().observe(this, aBoolean -> {
            canRevoke = aBoolean;
            invalidateOptionsMenu();
        });

        loanEarlyRepaymentDocFragmentViewModel.revokeInfoData().observe(this, revokeInfo -> {
            // The panel appears if any one of status comment, reason or date is non-empty; for
            // example, a reason alone with an empty status and date still shows it.
            if (revokeInfo != null && (!revokeInfo.getStatus().getComment().isEmpty() || !revokeInfo.getReason().isEmpty() || !revokeInfo.getDate().isEmpty())) {
                revokeInfoView.setVisibility(View.VISIBLE);
                revokeInfoStatus.setText(revokeInfo.getStatus().getComment());
                revokeInfoReason.setText(getString(R.string.revoke_reason_text, revokeInfo.getReason()));
                // The date is appended directly to the label text instead of being passed as a
                // format argument.
                String text = getString(R.string.revoke_date) + revokeInfo.getDate();
                revokeInfoDate.setText(text);
            } else {
                revokeInfoView.setVisibility(View.GONE);
            }
        });

        return contentView;
    }

    @Override
    public void setDocViewData(Bundle bundle) {
        // A null bundle, or one without this key, leaves docView null and skips every detail row
        // below.
        docView = bundle == null ? null : bundle.getParcelable("saved_bundle_data");

        propsHelper.addTitle(getString(R.string.application_for_product, StringUtils.generateHint(doc.getNumber(), doc.getDate(), true)));
        propsHelper.addPropsView(R.string.loan, doc.getProductName());

        if (docView != null) {
            propsHelper.addPropsView(R.string.contract, docView.getHint());
            ((StateView) viewState.getContent().findViewById(R.id.state)).setStates(doc, docView.getStates(), getActivity());

            // Находим название банка-владельца кредита
            BankInfo bank = BanksHelper.getBankInfo(docView.getBankId());
            // If the bank id is not known, null is passed as the row value.
            propsHelper.addPropsView(R.string.in_the_bank,
                    bank != null ? bank.getBicNameAndCity(getContext()) : null);

            propsHelper.addDetailSum(R.string.repayment_amount, docView.getAmount(), docView.getCurrency());

            EarlyRepaymentParams.Mode mode = docView.getMode();

            // Any mode other than TERM or AMOUNT adds no reduction row.
            if (mode == EarlyRepaymentParams.Mode.TERM) {
                propsHelper.addPropsView(R.string.reduce_with, getString(R.string.loans_time_with));
            } else if (mode == EarlyRepaymentParams.Mode.AMOUNT) {
                propsHelper.addPropsView(R.string.reduce_with, getString(R.string.loans_amount_with));
            }

            propsHelper.addPropsName(docView.getComment(), false);

            // These updates go through the view model's data, which fires the observers registered
            // in onCreateView.
            loanEarlyRepaymentDocFragmentViewModel.updateCanRevoke(docView.isCanRevoke());
            loanEarlyRepaymentDocFragmentViewModel.updateRevokeInfo(docView.getRevokeInfo());


        }

        viewState.setContentShow();
    }

    @Override
    public DialogFragment createSendPrintedFormDialog() {
        return SendPrintedFormByEmailDialog.newInstance("loanEarlyRepayDocId", doc.getId());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same key that setDocViewData reads, so a recreated fragment can rebuild its
        // detail rows; a null docView is saved as null.
        outState.putParcelable("saved_bundle_data", docView);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_early_repayment_doc_detail", null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items from both menu resources from piling up when the menu is
        // rebuilt after canRevoke changes.
        menu.clear();

        if (canRevoke) {
            inflater.inflate(R.menu.menu_send_and_revoke, menu);
        } else {
            inflater.inflate(R.menu.menu_send_application, menu);
        }
    }

    @Override
    public void createRevokeReasonFragment() {
        // The revoke type ties the reason screen to early repayment, and the document id says
        // which application to revoke.
        RevokeReasonFragment fragment = RevokeReasonFragment.Companion.newInstance(RevokeType.LOAN_EARLY_REPAY, doc.getId());
        innerClick(fragment);
    }
}
