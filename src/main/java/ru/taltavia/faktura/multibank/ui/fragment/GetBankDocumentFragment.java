/*
 * Form screen that shows only an explanatory text and a button label. Its request step opens an
 * external page through ActionUtils and returns null instead of a network request, and requestData
 * does nothing.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.network.request.Request;

public class GetBankDocumentFragment extends FormFragment {

	@Override
	public void setTitle() {
		setTitle(R.string.get_bank_document);
	}

	@Override
	protected void createForm() throws NoPayAccountsException, NoValidFormException {
		formLayout.addText(getText(R.string.get_bank_document_text));
		viewsState.setBtnText(R.string.get_bank_document_btn);
	}

	@Override
	protected Request createRequest() {
		// Opening the page is the whole action, and no Request object is built.
		ActionUtils.actionView(getContext(), "https://bank.example/help/feedback/?reason=rsi");
		return null;
	}

	@Override
	protected void requestData(Bundle data) {

	}
}
