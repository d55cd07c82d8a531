/*
 * Holds upcoming autopayment dates and a fallback message parsed from JSON.
 * getNextPaymentOrMessage prefers the first stored date and falls back to the message only when no
 * dates were kept.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class NextAutoPayments implements Parcelable
{
	private ArrayList <String> dates;
	private String message;

	public static NextAutoPayments parse(JSONObject jso)
	{
		if (jso == null) {
			return null;
		}
		return new NextAutoPayments(jso);
	}

	private NextAutoPayments(JSONObject jso)
	{
		message = JsonParser.getNullableString(jso, "message");
		final JSONArray da = jso.optJSONArray("dates");
		final int dateCount = da == null ? 0 : da.length();
		for (int i = 0; i < dateCount; i++) {
			// addDate drops empty strings, so dates keeps only non-empty entries in JSON order and
			// stays null if there are none.
			addDate(da.optString(i));
		}
	}

	private void addDate(String date)
	{
		if (TextUtils.isEmpty(date)) {
			return;
		}
		if (dates == null) {
			dates = new ArrayList <>();
		}
		dates.add(date);
	}

	/**
	 * For example, dates "d1","d2" with a context return the next_autopayment string formatted
	 * with "d1". Without a context they return "d1" as is. With no dates the result is message,
	 * which may be null.
	 */
	public String getNextPaymentOrMessage(Context context)
	{
		if (dates == null || dates.isEmpty()) {
			return message;
		} else {
			final String firstDate = dates.get(0);
			return context == null ? firstDate :
					context.getString(R.string.next_autopayment, firstDate);
		}
	}

	public boolean hasDates()
	{
		return dates != null && !dates.isEmpty();
	}

	public ArrayList <String> getDates()
	{
		return dates;
	}

	public String getMessage()
	{
		return message;
	}

	protected NextAutoPayments(Parcel in)
	{
		// A null list round-trips as null, so hasDates stays false after parceling.
		dates = in.createStringArrayList();
		message = in.readString();
	}

	public static final Creator <NextAutoPayments> CREATOR = new Creator <NextAutoPayments>()
	{
		@Override
		public NextAutoPayments createFromParcel(Parcel in)
		{
			return new NextAutoPayments(in);
		}

		@Override
		public NextAutoPayments[] newArray(int size)
		{
			return new NextAutoPayments[size];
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
		dest.writeStringList(dates);
		dest.writeString(message);
	}
}
