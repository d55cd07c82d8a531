/*
 * Builds a POST request for an account statement over a date range and turns the server's reply
 * into a parcelable StatementResult. The constructor sends the account id, card info and both
 * dates, each date formatted by TimeUtils.formatServerDate. parse first runs the raw reply through
 * ErrorHandler.processErrors, then parses the returned JSONObject and wraps the result in a
 * Bundle.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.StatementResult;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetStatementRequest extends Request {

	/**
	 * Bundle key under which parse stores the StatementResult, so callers must read the result
	 * back with this same constant.
	 */
	public static final String BUNDLE_EXTRA_STATEMENT_RESPONSE = "com.ftc.faktura.extra.StatementResponse";

	private static final String URL = "json/statement";

	public GetStatementRequest(long id, String card, Date from, Date to) {
		super(URL, NetworkConnection.Method.POST);
		appendParameter("accountId", id);
		appendParameter("cardInfo", card);
		appendParameter("from", TimeUtils.formatServerDate(from));
		appendParameter("to", TimeUtils.formatServerDate(to));
	}

	@Override
	public Bundle parse(final String jsonString) throws JSONException, CustomRequestException {
		final JSONObject jsonObject = ErrorHandler.processErrors(jsonString);
		StatementResult statement = StatementResult.parse(jsonObject);
		Bundle result = new Bundle();
		result.putParcelable(BUNDLE_EXTRA_STATEMENT_RESPONSE, statement);
		return result;
	}

	/**
	 * Used only by CREATOR to rebuild the request from a Parcel, and all state is restored by the
	 * superclass constructor.
	 */
	private GetStatementRequest(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<GetStatementRequest> CREATOR = new Parcelable.Creator<GetStatementRequest>() {
		public GetStatementRequest createFromParcel(Parcel in) {
			return new GetStatementRequest(in);
		}

		public GetStatementRequest[] newArray(int size) {
			return new GetStatementRequest[size];
		}
	};

}
