/*
 * Shows a recipient's details in a popup. newInstance stores the Recipient in the fragment
 * arguments, and onCreateDialog reads it back, inflates the detail layout and adds one labeled row
 * each for name, INN, account number and bank through PropsHelper.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.BankDetails;
import ru.taltavia.faktura.multibank.model.Recipient;
import ru.taltavia.faktura.multibank.ui.PropsHelper;

public class RecipientPopup extends DialogFragment {

	public static final String RECIPIENT_DETAIL_KEY = "recipient_detail_key";

	/**
	 * The recipient travels in the arguments rather than a field, so the dialog can rebuild itself
	 * from them when the fragment is re-created.
	 */
	public static RecipientPopup newInstance(Recipient data) {
		RecipientPopup popup = new RecipientPopup();
		Bundle params = new Bundle();
		params.putParcelable(RECIPIENT_DETAIL_KEY, data);
		popup.setArguments(params);
		return popup;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		Recipient recipient = bundle == null ? null : bundle.getParcelable(RECIPIENT_DETAIL_KEY);

		// A missing argument bundle and a missing recipient both end here, so the dialog fails at
		// creation instead of showing empty rows.
		if (recipient == null) {
			throw new IllegalArgumentException("dialog must has recipient");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_detail, null, false);
		LinearLayout propsRoot = view.findViewById(R.id.card_props);
		PropsHelper helper = new PropsHelper(propsRoot, true);

		helper.addPropsView(R.string.template_payee_name_label, recipient.getName());
		helper.addPropsView(R.string.template_payee_inn_label, recipient.getInn());
		helper.addPropsView(R.string.template_payee_account_number_label, recipient.getAccountNumber());

		BankDetails bankDetails = recipient.getBankInfo();
		// Without bank details the bank row is still added, with null passed to PropsHelper as its
		// value.
		String bankInfo = bankDetails == null ? null : bankDetails.getBicNameAndCity(getContext());
		helper.addPropsView(R.string.template_payee_info_about_bank_label, bankInfo);

		builder.setView(view);
		return builder.create();
	}
}
