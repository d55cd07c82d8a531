/*
 * Builds a POST request that asks the server to email the printed form of one document to a given
 * address. The constructor sends the document id under a parameter name the caller picks from the
 * key constants below, together with the email address. parse only passes the response to
 * ErrorHandler and yields no data. The Parcel constructor and CREATOR rebuild the request when it
 * is passed around as a Parcelable.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Отправка печатных форм по email.
 */
public class SendPrintedFormByEmailRequest extends Request {

	private static final String URL = "json/sendPrintedFormByEmail";
	/**
	 * Each key constant names the server parameter for one document kind, and the constructor
	 * takes a single name, so one request carries exactly one document id.
	 */
	public static final String OPEN_DEPOSIT_DOC_ID = "depositOpenDocId";
	public static final String CLOSE_DEPOSIT_DOC_ID = "depositCloseDocId";
	public static final String ACCOUNT_OPEN_DOC_ID = "accountOpenDocId";
	public static final String ACCOUNT_CLOSE_DOC_ID = "accountCloseDocId";
	public static final String LOAN_EARLY_REPAY_DOC_ID = "loanEarlyRepayDocId";
	public static final String ORDER_ID = "orderId";
	public static final String V_CARD_ISSUE_DOC_ID = "vCardIssueDocId";
	public static final String CARD_REISSUE_DOC_ID = "cardReissueDocId";

	/**
	 * @param docIdName имя параметра с идентификатором документа (одна из констант этого класса)
	 */
	public SendPrintedFormByEmailRequest(String docIdName, Long docId, String email) {
		super(URL, NetworkConnection.Method.POST);
		appendParameter(docIdName, docId);
		appendParameter("email", email);
	}

	@Override
	public Bundle parse(String response) throws JSONException, CustomRequestException {
		ErrorHandler.processErrors(response);
		// Returns null rather than an empty Bundle, so callers must not read values from the
		// result.
		return null;
	}

	/**
	 * All state is restored by the superclass; this class writes no fields of its own to the
	 * Parcel.
	 */
	private SendPrintedFormByEmailRequest(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<SendPrintedFormByEmailRequest> CREATOR = new Parcelable.Creator<SendPrintedFormByEmailRequest>() {

		@Override
		public SendPrintedFormByEmailRequest createFromParcel(Parcel in) {
			return new SendPrintedFormByEmailRequest(in);
		}

		@Override
		public SendPrintedFormByEmailRequest[] newArray(int size) {
			return new SendPrintedFormByEmailRequest[size];
		}
	};

}
