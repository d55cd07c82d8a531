/*
 * Converts one JSON notification into a date string, content text and a category index into the
 * CATEGORIES drawable table. The index, not the raw category string, is what is stored and
 * parceled.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class Message implements Parcelable
{
	/**
	 * Icons indexed by the category value stored in each message; the last entry is the fallback
	 * for unmatched categories.
	 */
	public static final int[] CATEGORIES = new int[]{
			R.drawable.ic_message_write_off, //0
			R.drawable.ic_message_enrollment, //1
			R.drawable.ic_message_rejection, //2
			R.drawable.ic_message_security, //3
			R.drawable.ic_message_debt, //4
			R.drawable.ic_message_other //5
	};
	private String date;
	private String content;
	private int category;

	public static Message parse(JSONObject jso)
	{
		if (jso == null) {
			return null;
		}
		final Message message = new Message();
		// The date is read from the "dateS" key and kept as an unparsed string.
		message.date = JsonParser.getNullableString(jso, "dateS");
		message.content = JsonParser.getNullableString(jso, "content");
		message.category = getCategory(JsonParser.getNullableString(jso, "category"));
		return message;
	}

	/**
	 * Maps the server category name to an index; for example, "SECURITY" gives 3. Null, empty or
	 * unknown names give CATEGORIES.length - 1, which is 5 with six entries.
	 */
	private static int getCategory(String category)
	{
		if (TextUtils.isEmpty(category)) {
			return CATEGORIES.length - 1;
		}
		switch (category) {
			case "FINANCE_DEBIT":
				return 0;
			case "FINANCE_CREDIT":
				return 1;
			case "FINANCE_REJECTION":
				return 2;
			case "SECURITY":
				return 3;
			case "DEBTS":
				return 4;
			default:
				return CATEGORIES.length - 1;
		}
	}

	private Message()
	{
	}

	public String getDate()
	{
		return date;
	}

	public String getContent()
	{
		return content;
	}

	public int getCategory()
	{
		return category;
	}

	/**
	 * Reads date, content and category in the order writeToParcel writes them.
	 */
	private Message(Parcel in)
	{
		date = in.readString();
		content = in.readString();
		category = in.readInt();
	}

	public static final Creator <Message> CREATOR = new Creator <Message>()
	{
		@Override
		public Message createFromParcel(Parcel in)
		{
			return new Message(in);
		}

		@Override
		public Message[] newArray(int size)
		{
			return new Message[size];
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
		dest.writeString(date);
		dest.writeString(content);
		dest.writeInt(category);
	}
}
