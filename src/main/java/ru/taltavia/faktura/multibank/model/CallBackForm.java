/*
 * Parses a callback request form from JSON: themes from the "settings" array, selectable times
 * from the "times" array, and a phone string. Either list stays null when its array is missing or
 * empty, and isValid reports whether at least one theme was parsed. The form is Parcelable, with
 * both lists written as typed lists.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;

public class CallBackForm implements Parcelable {

	private List<CallbackTheme> themes;
	private List<SelectItem> times;
	private String phone;

	/**
	 * Returns null only for a null response; any other response gives a form that may still fail
	 * isValid.
	 */
	@Nullable
	public static CallBackForm parse(JSONObject response) {
		if (response == null) return null;
		return new CallBackForm(response);
	}

	private CallBackForm(JSONObject response) {
		JSONArray themesArr = response.optJSONArray("settings");
		// A missing array counts as size 0, so the list field is left null rather than set to an
		// empty list.
		int themesSize = themesArr == null ? 0 : themesArr.length();
		if (themesSize > 0) {
			themes = new ArrayList<>(themesSize);
			for (int i = 0; i < themesSize; i++) {
				JSONObject theme = themesArr.optJSONObject(i);
				// Entries that are not JSON objects are skipped, so the list can be shorter than
				// the array, even empty while not null.
				if (theme != null) {
					themes.add(CallbackTheme.parse(theme));
				}
			}
		}
		JSONArray timesArray = response.optJSONArray("times");
		int timesSize = timesArray == null ? 0 : timesArray.length();
		if (timesSize > 0) {
			times = new ArrayList<>(timesSize);
			for (int i = 0; i < timesSize; i++) {
				String time = timesArray.optString(i);
				// Empty strings are dropped; each other entry becomes a SelectItem built from its
				// name alone.
				if (!TextUtils.isEmpty(time)) {
					times.add(SelectItem.fromOnlyName(time));
				}
			}
		}
		phone = JsonParser.getNullableString(response, "phone");
	}

	/**
	 * True only when a theme was parsed: an absent, empty or all-invalid "settings" array fails,
	 * whatever the times or phone hold.
	 */
	public boolean isValid() {
		return themes != null && !themes.isEmpty();
	}

	public List<CallbackTheme> getThemes() {
		return themes;
	}

	@Nullable
	public List<SelectItem> getTimes() {
		return times;
	}

	public String getPhone() {
		return phone;
	}

	protected CallBackForm(Parcel in) {
		// writeTypedList writes a marker for a null list, so a null themes or times list reads
		// back as null; the order themes, times, phone must match writeToParcel.
		themes = in.createTypedArrayList(CallbackTheme.CREATOR);
		times = in.createTypedArrayList(SelectItem.CREATOR);
		phone = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(themes);
		dest.writeTypedList(times);
		dest.writeString(phone);
	}

	public static final Creator<CallBackForm> CREATOR = new Creator<CallBackForm>() {
		@Override
		public CallBackForm createFromParcel(Parcel in) {
			return new CallBackForm(in);
		}

		@Override
		public CallBackForm[] newArray(int size) {
			return new CallBackForm[size];
		}
	};
}
