/*
 * Assembles the main page's product totals from one JSON response: first account totals together
 * with any bonus totals, then loan amounts with next-payment data, then deposit amounts. Each
 * group goes through TotalsInfo.parse and is appended only when that call returns non-null, so
 * totals holds up to three entries in that order, or stays null. Only totals is parceled;
 * bankAppId is used during parsing alone.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;

public class MainPageInfo implements Parcelable
{
	private ArrayList <TotalsInfo> totals;

	/**
	 * Never returns null; a null JSON object yields an instance whose getTotals returns null.
	 */
	public static MainPageInfo parse(JSONObject jso, long bankAppId) throws JSONException
	{
		return new MainPageInfo(jso, bankAppId);
	}

	private MainPageInfo(JSONObject jso, long bankAppId) throws JSONException
	{
		if (jso == null) {
			return;
		}
		final JSONArray ta = jso.optJSONArray("bonusTotals");
		final int bonusTotalsCount = ta == null ? 0 : ta.length();
		ArrayList <BonusTotal> bonusTotal = null;
		// Bank settings are looked up only when there is at least one bonus total to parse.
		if (bonusTotalsCount > 0) {
			final BankSettings settings = BanksHelper.getBankSettings(bankAppId);
			for (int i = 0; i < bonusTotalsCount; i++) {
				// Entries for which BonusTotal.parse returns null are skipped; if none survive,
				// bonusTotal stays null and null is passed to the accounts group.
				final BonusTotal total = BonusTotal.parse(ta.optJSONObject(i), settings);
				if (total != null) {
					if (bonusTotal == null) {
						bonusTotal = new ArrayList <>(bonusTotalsCount);
					}
					bonusTotal.add(total);
				}
			}
		}
		addTotal(TotalsInfo.parse(jso.optJSONArray("totals"), ProductsInfo.TypeMode.ACCOUNTS, false, null, bonusTotal));
		final String nextPaymentDate = JsonParser.getNullableString(jso, "nextPaymentDate");
		// The loan refresh flag and the next payment date are handed only to the loans group.
		final boolean needRefreshLoanInfo = jso.optBoolean("needRefreshLoanInfo");
		addTotal(TotalsInfo.parse(jso.optJSONArray("loanAmounts"), ProductsInfo.TypeMode.LOANS, needRefreshLoanInfo, nextPaymentDate, null));
		addTotal(TotalsInfo.parse(jso.optJSONArray("depositAmounts"), ProductsInfo.TypeMode.DEPOSITS, false, null, null));
	}

	private void addTotal(TotalsInfo info)
	{
		if (info == null) {
			return;
		}
		if (totals == null) {
			totals = new ArrayList <>(3);
		}
		totals.add(info);
	}

	public List <TotalsInfo> getTotals()
	{
		return totals;
	}

	/**
	 * Looks only at LOANS entries, so the result is true only when a parsed loanAmounts group has
	 * its own refresh flag set.
	 */
	public boolean isNeedRefreshLoanInfo()
	{
		if (totals != null) {
			for (TotalsInfo total : totals) {
				if (total.getType() == ProductsInfo.TypeMode.LOANS && total.isNeedRefreshLoanInfo()) {
					return true;
				}
			}
		}
		return false;
	}

	protected MainPageInfo(Parcel in)
	{
		totals = in.createTypedArrayList(TotalsInfo.CREATOR);
	}

	public static final Creator <MainPageInfo> CREATOR = new Creator <MainPageInfo>()
	{
		@Override
		public MainPageInfo createFromParcel(Parcel in)
		{
			return new MainPageInfo(in);
		}

		@Override
		public MainPageInfo[] newArray(int size)
		{
			return new MainPageInfo[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeTypedList(totals);
	}
}
