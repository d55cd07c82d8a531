/*
 * Renders a deposit open or close application as a list of labelled rows. An open or close view
 * restored from the bundle adds the rows specific to that kind. onSaveInstanceState saves that
 * view under the same key that setDocViewData reads back. The printed-form dialog and the
 * analytics screen name are both chosen by whether the document kind is DEPOSIT_OPEN.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.AbstractDocView;
import ru.taltavia.faktura.multibank.model.BankInfo;
import ru.taltavia.faktura.multibank.model.DepositCloseDocView;
import ru.taltavia.faktura.multibank.model.DepositDoc;
import ru.taltavia.faktura.multibank.model.DepositOpenDocView;
import ru.taltavia.faktura.multibank.model.Document;
import ru.taltavia.faktura.multibank.ui.dialog.SendPrintedFormByEmailDialog;
import ru.taltavia.faktura.multibank.ui.view.StateView;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class DepositDocFragment extends AbstractDocFragment {
    /**
     * Holds either the open or the close view type, or null; the instanceof checks below pick the
     * branch.
     */
    private AbstractDocView docView;

    public static Fragment newInstance(DepositDoc doc) {
        DepositDocFragment fragment = new DepositDocFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("arg_doc_for_fragment_key", doc);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void setDocViewData(Bundle savedInstanceState) {
        // A null bundle or missing entry leaves docView null, so only the title and the deposit
        // name are added.
        docView = savedInstanceState == null ? null : (AbstractDocView) savedInstanceState.getParcelable("saved_bundle_data");
        Context context = getContext();
        DepositOpenDocView openDocView = docView instanceof DepositOpenDocView ? (DepositOpenDocView) docView : null;
        DepositCloseDocView closeDocView = docView instanceof DepositCloseDocView ? (DepositCloseDocView) docView : null;

        // Rows appear in the order they are added, so the sequence of these calls sets the
        // on-screen layout.
        propsHelper.addTitle(getString(R.string.application_for_product, StringUtils.generateHint(doc.getNumber(), doc.getDate(), true)));
        propsHelper.addPropsView(R.string.deposit, doc.getProductName());

        if (closeDocView != null) {
            propsHelper.addPropsView(R.string.contract, closeDocView.getHint());
        }

        // The state timeline and the bank row need the doc view; an unknown bank id produces a row
        // with a null value.
        if (docView != null) {
            StateView stateView = (StateView) viewState.getContent().findViewById(R.id.state);
            stateView.setStates(doc, docView.getStates(), getActivity());
            BankInfo bankInfo = BanksHelper.getBankInfo(docView.getBankId());
            propsHelper.addPropsView(R.string.in_the_bank, bankInfo != null ? bankInfo.getBicNameAndCity(getContext()) : null);
        }

        if (closeDocView != null) {
            propsHelper.addPropsView(R.string.the_reason_for_closing, closeDocView.getReason());
        }

        if (openDocView != null) {
            List<DepositOpenDocView.Term> terms = openDocView.getTerms();
            // Adds one styled sum line per term under a single heading, followed by a spacer;
            // nothing is added for a null or empty list.
            if (terms != null && !terms.isEmpty()) {
                propsHelper.addPropsName(R.string.sum_of_deposit);
                for (DepositOpenDocView.Term term : terms) {
                    SumTextView mainSum = new SumTextView(context);
                    UiUtils.setStyleCompat(mainSum, R.style.PrimaryTextCell);
                    mainSum.setSum(term.getAmount(), term.getCurrency());
                    propsHelper.addView(mainSum);
                }
                propsHelper.addSpace();
            }

            Integer period = openDocView.getPeriod();
            // A null period is shown as the savings deposit type; a number of days is formatted
            // only when a context is available.
            if (period == null) {
                propsHelper.addPropsView(R.string.deposit_period, getString(R.string.deposit_type_savings));
            } else if (context != null) {
                propsHelper.addPropsView(R.string.deposit_period, StringUtils.formatDays(context, period));
            }

        }

        if (closeDocView != null) {
            List<DepositCloseDocView.Account> accounts = closeDocView.getAccounts();
            if (accounts != null && !accounts.isEmpty()) {
                // Each account in a close application gets its own block: a currency heading, the
                // source account, the return account and the return bank.
                for (DepositCloseDocView.Account account : accounts) {
                    propsHelper.addMediumPropsName(getString(R.string.transfer_money_in_currency, account.getDepositFilterName(context)));
                    propsHelper.addPropsView(R.string.transfer_from_account, account.getDepositAccountNumber());
                    propsHelper.addPropsView(R.string.transfer_to_account, account.getReturnAccountNumber());
                    propsHelper.addPropsView(R.string.in_the_bank, account.getReturnBankName());
                }
            }
        }

        // Switches the state view to the content only after every row has been added.
        viewState.setContentShow();
    }

    @Override
    public DialogFragment createSendPrintedFormDialog() {
        // Any kind other than DEPOSIT_OPEN is sent with the close-document id key.
        return SendPrintedFormByEmailDialog.newInstance(doc.getKind() == Document.DocKind.DEPOSIT_OPEN ? "depositOpenDocId" : "depositCloseDocId", doc.getId());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("saved_bundle_data", docView);
    }

    @Override
    public void onScreenView() {
        Document document = getDoc();
        // Without a loaded document no screen view is logged.
        if (document != null) {
            Analytics.onScreenView(document.getKind() == Document.DocKind.DEPOSIT_OPEN ? "screen_open_deposit_doc_detail" : "screen_close_deposit_doc_detail", null);
        }
    }
}
