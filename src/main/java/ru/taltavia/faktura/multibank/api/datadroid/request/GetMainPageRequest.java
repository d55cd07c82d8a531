/*
 * Builds the main-page POST for the bank selected at construction, parses the reply into a Bundle,
 * and broadcasts later totals updates to registered hosts. The constructor captures bankId and
 * onlyTotals, sends both as parameters, and keeps them in fields. parse() uses those fields to
 * decide whether to read recent operations and account banners from the same response. Parcel
 * writes and reads these two fields after the superclass state. getUpdateFilter, getIntent and
 * UpdateReceiver share the two action strings, so a receiver registered with that filter routes
 * each intent to one of the two UpdateHost callbacks.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.AccountsInfo;
import ru.taltavia.faktura.multibank.model.BankInfo;
import ru.taltavia.faktura.multibank.model.BannerContainer;
import ru.taltavia.faktura.multibank.model.MainPageInfo;
import ru.taltavia.faktura.multibank.model.OperationsByDate;
import ru.taltavia.faktura.multibank.model.PfmOperation;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetMainPageRequest extends Request {

	/**
	 * Static and shared by every instance; parse() adds one to it for each onlyTotals response it
	 * handles.
	 */
	public static int ATTEMPT_COUNT = 0;

	public static final String BUNDLE_EXTRA_MAIN_PAGE_INFO = "com.ftc.faktura.extra.mainPageInfo";
	public static final String BUNDLE_EXTRA_OPERATIONS_RESPONSE = "com.ftc.faktura.extra.mainPageOperations";
	public static final String SWITCHED_TO_PUSH = "switchedToPush";

	public static final String URL = "json/getMainPage";

	/**
	 * Read once from BanksHelper when the request is built, so parse() works against that bank
	 * even if the selection changes before the response arrives.
	 */
	private long bankId;
	private boolean onlyTotals;

	public static final String ACCOUNTS = "accounts";

	public GetMainPageRequest() {
		this(false);
	}

	public GetMainPageRequest(boolean onlyTotals) {
		super(URL, NetworkConnection.Method.POST);

		// Captured before appendParameter so the value sent to the server and the value parse()
		// uses are the same.
		bankId = BanksHelper.getSelectedBankId();
		this.onlyTotals = onlyTotals;

		appendParameter("bankId", bankId);
		appendParameter("onlyTotals", onlyTotals);
	}

	@Override
	public Bundle parse(String response) throws JSONException, CustomRequestException {
		// The code below treats bodyJson as possibly null and guards each read of it.
		JSONObject bodyJson = ErrorHandler.processErrors(response);

		BankInfo bankInfo = BanksHelper.getBankInfo(bankId);

		// Operations stay null when onlyTotals is true, when the bank is unknown, or when its
		// settings ask only for balances on login. The Bundle then carries a null list rather than
		// an empty one. If lastOperations is absent, the list is empty instead.
		ArrayList<PfmOperation> operations = null;
		if (!onlyTotals && bankInfo != null && !bankInfo.getSettings().onlyBalanceRequestOnLogin()) {
			final JSONArray lastOperations = bodyJson == null ? null : bodyJson.optJSONArray("lastOperations");
			if (lastOperations == null) {
				operations = new ArrayList<>(0);
			} else {
				operations = new ArrayList<>(lastOperations.length());
				// Entries that are not objects, or that PfmOperation.parse rejects, are skipped.
				// For example, three entries with one rejected give two added operations.
				for (int i = 0; i < lastOperations.length(); i++) {
					PfmOperation operation = PfmOperation.parse(lastOperations.optJSONObject(i));
					if (operation != null) {
						OperationsByDate.addOperation(operations, operation, null);
					}
				}
			}
		}

		// Parsed for every mode, including onlyTotals, and always put into the Bundle.
		MainPageInfo mainPageInfo = MainPageInfo.parse(bodyJson, bankId);

		if (onlyTotals) {
			GetMainPageRequest.ATTEMPT_COUNT++;
		} else {
			// Разбираем счета
			List<Account> items = null;
			// With a null body, definePaysBanners still runs, but with a null account list.
			if (bodyJson != null){
				items = AccountsInfo.parse(bodyJson.optJSONArray(ACCOUNTS));
			} else {
				items = null;
			}
			BannerContainer.definePaysBanners(bankId, items);
		}
		// Defaults to false when the body or the flag is missing.
		boolean switchedToPush = bodyJson != null && bodyJson.optBoolean(SWITCHED_TO_PUSH);
		Bundle bundle = new Bundle();
		bundle.putParcelable(BUNDLE_EXTRA_MAIN_PAGE_INFO, mainPageInfo);
		bundle.putParcelableArrayList(BUNDLE_EXTRA_OPERATIONS_RESPONSE, operations);
		bundle.putBoolean(SWITCHED_TO_PUSH, switchedToPush);
		return bundle;
	}

	public static final Parcelable.Creator<GetMainPageRequest> CREATOR = new Parcelable.Creator<GetMainPageRequest>() {
		@Override
		public GetMainPageRequest createFromParcel(Parcel source) {
			return new GetMainPageRequest(source);
		}

		@Override
		public GetMainPageRequest[] newArray(int size) {
			return new GetMainPageRequest[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		// Write order must match the Parcel constructor: superclass state first, then bankId as a
		// long, then onlyTotals as one byte (1 or 0).
		dest.writeLong(bankId);
		dest.writeByte((byte) (onlyTotals ? 1 : 0));
	}

	private GetMainPageRequest(Parcel in) {
		super(in);

		bankId = in.readLong();
		// Any byte other than 1 restores onlyTotals as false.
		onlyTotals = (in.readByte() == 1);
	}

	private static final String UPDATE_TOTALS = "up_totals";
	public static final String UPDATE_VISIBLE_TOTALS = "up_v_totals";

	/**
	 * Accepts both update actions plus the default category, so one receiver handles both kinds of
	 * broadcast.
	 */
	public static IntentFilter getUpdateFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(UPDATE_TOTALS);
		filter.addAction(UPDATE_VISIBLE_TOTALS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/**
	 * Builds only the UPDATE_TOTALS action and carries the new MainPageInfo under the same key
	 * parse() uses.
	 */
	public static Intent getIntent(MainPageInfo info) {
		Intent intent = new Intent(UPDATE_TOTALS);
		intent.putExtra(BUNDLE_EXTRA_MAIN_PAGE_INFO, info);
		return intent;
	}

	/**
	 * Forwards broadcasts to its host. The host is held strongly for the receiver's lifetime.
	 */
	public static class UpdateReceiver<T extends UpdateHost> extends BroadcastReceiver {
		private T host;

		public UpdateReceiver(T host) {
			this.host = host;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action other than UPDATE_TOTALS is treated as a visibility change. Under
			// getUpdateFilter, that means UPDATE_VISIBLE_TOTALS, which carries no payload.
			if (UPDATE_TOTALS.equals(intent.getAction())) {
				MainPageInfo mainPageInfo = intent.getParcelableExtra(BUNDLE_EXTRA_MAIN_PAGE_INFO);
				host.totalsDataSetChanged(mainPageInfo);
			} else {
				host.totalsVisibleChanged();
			}
		}
	}

	public interface UpdateHost {
		void totalsDataSetChanged(MainPageInfo mainPageInfo);

		void totalsVisibleChanged();
	}
}
