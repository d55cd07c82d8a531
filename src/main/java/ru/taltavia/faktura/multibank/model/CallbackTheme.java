/*
 * A SelectItem for one callback theme that adds a comment; the theme string from JSON becomes both
 * the item's id and its name.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;

public class CallbackTheme extends SelectItem {

	private String comment;

	public static CallbackTheme parse(JSONObject theme) {
		if (theme == null) return null;
		CallbackTheme callbackTheme = new CallbackTheme();
		callbackTheme.id = JsonParser.getNullableString(theme, "theme");
		// The name copies the id, so both fields hold the same theme string.
		callbackTheme.name = callbackTheme.id;
		callbackTheme.comment = JsonParser.getNullableString(theme, "comment");
		return callbackTheme;
	}

	private CallbackTheme() {}

	public String getComment() {
		return comment;
	}

	protected CallbackTheme(Parcel in) {
		// The parent's fields are read first and the comment last, mirroring writeToParcel, which
		// calls super before writing the comment.
		super(in);
		comment = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(comment);
	}

	public static final Parcelable.Creator<CallbackTheme> CREATOR = new Parcelable.Creator<CallbackTheme>() {
		@Override
		public CallbackTheme createFromParcel(Parcel in) {
			return new CallbackTheme(in);
		}

		@Override
		public CallbackTheme[] newArray(int size) {
			return new CallbackTheme[size];
		}
	};
}
