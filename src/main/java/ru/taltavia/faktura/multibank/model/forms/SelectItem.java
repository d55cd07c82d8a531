/*
 * Models a list entry with an id and a display name, and builds lists of such entries from JSON
 * arrays for comboboxes. A type key picks which row parser to use. It can be written to and
 * rebuilt from a Parcel.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.BankSelectItem;
import ru.taltavia.faktura.multibank.model.CurrencyBankSelectItem;
import ru.taltavia.faktura.multibank.model.DpCountryAndCity;
import ru.taltavia.faktura.multibank.model.SelectItemWithBic;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class SelectItem implements Parcelable, ComboboxAdapter.IItem {
	protected String name;
	protected String id;

	/**
	 * Built when the class loads, so the application context must already be available at that
	 * time.
	 */
	public static final SelectItem SELECT_VALUE = new SelectItem(R.string.select_value);

	public static ArrayList<SelectItem> parseArray(JSONObject params, String jName, final String type) {
		// A null params object or a missing key yields an empty list rather than null.
		final JSONArray aList = params == null ? null : params.optJSONArray(jName);
		final int length = aList == null ? 0 : aList.length();
		final ArrayList<SelectItem> ret = new ArrayList<>(length);
		if (length > 0) for (int i = 0; i < length; i++) {
			SelectItem selectItem = null;
			// With no type given, each row is read as an object with "id" and "name" fields.
			if (type == null) {
				selectItem = parseForSpinnerRowValue(aList.optJSONObject(i));
			} else {
                switch (type) {
                    case "extra.result":
                        selectItem = BankSelectItem.parse(aList.optJSONObject(i));
                        break;
                    case "json/getDpCountryAndCity":
                        selectItem = DpCountryAndCity.parse(aList.optJSONObject(i));
                        break;
                    case "json/getCardIssueProducts":
                        // Rows of this type are plain strings, so the string serves as both id and
                        // name.
                        selectItem = SelectItem.fromOnlyName(aList.optString(i));
                        break;
                    case "json/findBank":
                        selectItem = CurrencyBankSelectItem.parse(aList.optJSONObject(i), true);
                        break;
                    // Both bank cases share one parser and differ only in the boolean argument.
                    case "bicOrSwift":
                        selectItem = CurrencyBankSelectItem.parse(aList.optJSONObject(i), false);
                        break;
                    case "bic":
                        selectItem = SelectItemWithBic.parse(aList.optJSONObject(i));
                        break;
                }
			}

			// Rows that fail to parse, and rows with an unknown type (where selectItem stays
			// null), are dropped from the list.
			if (selectItem != null)
				ret.add(selectItem);
		}

		return ret;
	}

	public static ArrayList<SelectItem> parseArray(JSONObject params, String jName) {
		return parseArray(params, jName, null);
	}

	public static SelectItem parseForSpinnerRowValue(JSONObject params) {
		if (params == null)
			return null;

		SelectItem item = new SelectItem();
		item.id = JsonParser.getNullableString(params, "id");
		item.name = JsonParser.getNullableString(params, "name");
		return item;
	}

	public static SelectItem parseForLoanValue(JSONObject params) {
		if (params == null)
			return null;

		SelectItem item = new SelectItem();
		// Loan values use the "code" and "value" keys in place of "id" and "name".
		item.id = JsonParser.getNullableString(params, "code");
		item.name = JsonParser.getNullableString(params, "value");
		return item;
	}

    /**
     * Unlike parseArray, this returns null when the array is missing or empty. An optional first
     * item with a name but no id can be placed ahead of the parsed rows.
     */
    public static ArrayList<SelectItem> parseFreeDocValues(JSONObject params, String jName, final String firstItemName, boolean rowIsObject) {
        final JSONArray aList = params == null ? null : params.optJSONArray(jName);
        final int length = aList == null ? 0 : aList.length();
        ArrayList<SelectItem> ret = null;

        //если в массиве есть значения, начинаем парсить это все добро
        if (length > 0) {
            // The extra slot leaves room for the optional first item.
            ret = new ArrayList<>(length + 1);

            //добавляем пункт выбора значения
			if (!TextUtils.isEmpty(firstItemName)) {
                ret.add(new SelectItem(firstItemName));
            }

            //заполняем все остальное
            for (int i = 0; i < length; i++) {
                SelectItem item;
                if (rowIsObject) {
					item = parseForSpinnerRowValue(aList.optJSONObject(i));
                } else {
					item = fromOnlyName(aList.optString(i));
                }

                if (item != null) {
                    ret.add(item);
                }
            }
        }
        return ret;
    }

	public static SelectItem fromOnlyNameNullable(final String name) {
		// An empty or null name gives null, so callers can tell that no item exists.
		return TextUtils.isEmpty(name) ? null : fromOnlyName(name);
	}

	public static SelectItem fromOnlyName(final String name) {
		SelectItem selectItem = new SelectItem();
		selectItem.name = name;
		// The id mirrors the name, so lookups by id work for rows that are only names.
		selectItem.id = name;
		return selectItem;
	}

	public static SelectItem fromOnlyId(final String id) {
		SelectItem selectItem = new SelectItem();
		selectItem.id = id;
		return selectItem;
	}

	/**
	 * The value is a string resource id, resolved through the application context, and the id
	 * stays null.
	 */
	public SelectItem(int value) {
		name = FakturaApp.getContext().getString(value);
	}

	public SelectItem(String id, int value) {
		this.id = id;
		name = FakturaApp.getContext().getString(value);
	}

	public SelectItem(String name) {
		this.name = name;
	}

	public SelectItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	protected SelectItem() {
	}

	public String getId() {
		return id;
	}

	@Nullable
	public String getHint() {
		return null;
	}

    @Override
    public String getAddress() {
        return null;
    }

    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public final static Parcelable.Creator<SelectItem> CREATOR = new Parcelable.Creator<SelectItem>() {
		public SelectItem createFromParcel(Parcel source) {
			return new SelectItem(source);
		}

		public SelectItem[] newArray(int size) {
			return new SelectItem[size];
		}
	};

	/**
	 * The display text is the name alone.
	 */
	@Override
	public String toString() {
		return name;
	}

	protected SelectItem(Parcel in) {
		// The read order must match writeToParcel: id first, then name.
		id = in.readString();
		name = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
