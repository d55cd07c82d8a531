/*
 * Shows an application document to open or close an account as a list of property rows built
 * through propsHelper. The detailed view object, docView, comes only from saved instance state:
 * setDocViewData reads it and onSaveInstanceState writes it under the same key. Without it, the
 * screen shows only the title and product name. Whether the document is an opening or a closing is
 * taken from its kind and selects the e-mail dialog parameter name and the analytics screen name.
 * The concrete docView class, opening or closing, chooses which detail rows appear.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.AbstractDocView;
import ru.taltavia.faktura.multibank.model.AccountCloseDocView;
import ru.taltavia.faktura.multibank.model.AccountDoc;
import ru.taltavia.faktura.multibank.model.AccountOpenDocView;
import ru.taltavia.faktura.multibank.model.BankInfo;
import ru.taltavia.faktura.multibank.model.Document;
import ru.taltavia.faktura.multibank.ui.dialog.SendPrintedFormByEmailDialog;
import ru.taltavia.faktura.multibank.ui.view.StateView;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

/**
 * Просмотр офера на счёт
 */
public class AccountDocFragment extends AbstractDocFragment {

	/**
	 * Null until restored from saved state, and it is written back on save so it survives
	 * recreation.
	 */
	protected AbstractDocView docView;

	public static Fragment newInstance(AccountDoc doc) {
		Fragment answer = new AccountDocFragment();
		Bundle args = new Bundle();
		args.putParcelable("arg_doc_for_fragment_key", doc);
		answer.setArguments(args);
		return answer;
	}

	@Override
	public void setDocViewData(Bundle savedInstanceState) {
		// On a first start savedInstanceState is null, so docView stays null and none of the
		// branches below add rows.
		docView = savedInstanceState == null ? null : savedInstanceState.<AbstractDocView>getParcelable("saved_bundle_data");
		// instanceof is false for null, so at most one of openDocView and closeDocView is
		// non-null.
		AccountOpenDocView openDocView = docView instanceof AccountOpenDocView ? (AccountOpenDocView) docView : null;
		AccountCloseDocView closeDocView = docView instanceof AccountCloseDocView ? (AccountCloseDocView) docView : null;
		propsHelper.addTitle(getString(R.string.application_for_product,
				StringUtils.generateHint(doc.getNumber(), doc.getDate(), true)));
		propsHelper.addPropsView(R.string.account, doc.getProductName());
		if (docView != null) {
			StateView state = (StateView) viewState.getContent().findViewById(R.id.state);
			state.setStates(doc, docView.getStates(), getActivity());
		}
		if (closeDocView != null) {
			propsHelper.addPropsView(R.string.account_props_number, closeDocView.getAccNumber());
			BankInfo bankInfo = BanksHelper.getBankInfo(docView.getBankId());
			// An unknown bank id gives a null BankInfo, and the row then gets a null value instead
			// of failing.
			propsHelper.addPropsView(R.string.in_the_bank, bankInfo == null ? null : bankInfo.getBicNameAndCity(getContext()));
			String payRub = getString(R.string.transfer_money_in_currency, closeDocView.getTransferMoneyName(getContext()));
			// A cashless transfer gets a heading plus payee account, bank and name rows, while
			// cash gets a single row.
			if (closeDocView.isCashless()) {
				propsHelper.addMediumPropsName(payRub);
				propsHelper.addPropsView(R.string.transfer_to_account,
						closeDocView.getPayeeAccount());
				propsHelper.addPropsView(R.string.in_the_bank,
						closeDocView.getPayeeBank());
				propsHelper.addPropsView(R.string.payment_recipient,
						closeDocView.getPayeeName());
			} else {
				propsHelper.addPropsView(payRub, getString(R.string.in_cash_at_checkout));
			}
		}
		if (openDocView != null) {
			BankInfo bankInfo = BanksHelper.getBankInfo(docView.getBankId());
			propsHelper.addPropsView(R.string.in_the_bank, bankInfo == null ? null : bankInfo.getBicNameAndCity(getContext()));
			propsHelper.addDetailSum(R.string.account_replenishment_amount, openDocView.getAmount(), openDocView.getCurrency());
		}
		// Content is shown even when docView is null, so the screen leaves its state view with at
		// least the title rows.
		viewState.setContentShow();
	}

	@Override
	public DialogFragment createSendPrintedFormDialog() {
		// Only ACCOUNT_OPEN selects the open-document parameter, and every other kind is sent as a
		// close document.
		return SendPrintedFormByEmailDialog.newInstance(doc.getKind() == Document.DocKind.ACCOUNT_OPEN ?
				"accountOpenDocId" :
				"accountCloseDocId", doc.getId());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written after super so the docView entry is stored under the key setDocViewData reads on
		// restore.
		outState.putParcelable("saved_bundle_data", docView);
	}

	@Override
	public void onScreenView() {
		Document doc = getDoc();
		// getDoc can return null here, and then no screen view is logged.
		if (doc != null) {
			Analytics.onScreenView(doc.getKind() == Document.DocKind.ACCOUNT_OPEN ? "screen_open_account_doc_detail" :
					"screen_close_account_doc_detail", null);
		}
	}
}
