/*
 * Keeps the locally cached PFM categories fresh. checkNeedRequest sends the request when the
 * day-old refresh interval has passed or the cache is empty. parse() loads the "categories" array
 * into PfmCategoriesHelper and stamps the time under LAST_UPDATE_DATE in the app preferences, and
 * that timestamp drives the next check. Results go into the helper, not into the returned Bundle.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.RequestManager;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.PfmCategoriesHelper;
import ru.taltavia.faktura.multibank.model.PfmCategory;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetPFMCategoriesRequest extends Request {

	public static final String URL = "json/getPfmCategories";

	/**
	 * Private, so new requests are created only inside this class, through checkNeedRequest.
	 */
	private GetPFMCategoriesRequest() {
		super(URL, NetworkConnection.Method.POST);
	}

	public static final String LAST_UPDATE_DATE = "LAST_UPDATE_DATE_OF_PFM";

	public static void checkNeedRequest(RequestManager requestManager) {
		// Обновляем категории раз в сутки или если их нет
		boolean needRequest = TimeUtils.checkNeedRequest(LAST_UPDATE_DATE, 86400000L);
		// An empty cache forces a request even if the last update was within the day.
		needRequest = needRequest || PfmCategoriesHelper.isEmpty();

		if (needRequest) {
			requestManager.execute(new GetPFMCategoriesRequest());
		}
	}

	@Override
	public Bundle parse(String response) throws JSONException, CustomRequestException {
		JSONObject bodyJson = ErrorHandler.processErrors(response);

		JSONArray jsonArray = bodyJson == null ? null : bodyJson.optJSONArray("categories");
		// If the array is missing, the cached categories are left as they are, but the timestamp
		// below is still written. The next refresh then waits a full day unless the cache is
		// empty.
		if (jsonArray != null) {
			ArrayList<PfmCategory> items = new ArrayList<>(jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				PfmCategory operationsDay = PfmCategory.parse(jsonArray.optJSONObject(i), false);
				// Entries that PfmCategory.parse rejects are skipped rather than stored as null.
				if (operationsDay != null) {
					items.add(operationsDay);
				}
			}

			PfmCategoriesHelper.setCategories(items);
		}

		SharedPreferences.Editor editor = FakturaApp.getPrefs().edit();
		// apply() writes asynchronously. The timestamp is recorded only after a parse that did not
		// throw.
		editor.putLong(LAST_UPDATE_DATE, System.currentTimeMillis()).apply();

		// Returns null because the categories are delivered through PfmCategoriesHelper.
		return null;
	}

	public static final Parcelable.Creator<GetPFMCategoriesRequest> CREATOR = new Parcelable.Creator<GetPFMCategoriesRequest>() {
		@Override
		public GetPFMCategoriesRequest createFromParcel(Parcel source) {
			return new GetPFMCategoriesRequest(source);
		}

		@Override
		public GetPFMCategoriesRequest[] newArray(int size) {
			return new GetPFMCategoriesRequest[size];
		}
	};

	private GetPFMCategoriesRequest(Parcel in) {
		super(in);
	}
}
