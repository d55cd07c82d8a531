/*
 * Country or city entry for a selection list, with the JSON "code" as its id, a display name and
 * an optional list of currencies. parse builds it from JSON, and the parcel methods write the
 * SelectItem fields first and then the currency list.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;

public class DpCountryAndCity extends SelectItem {

    public static DpCountryAndCity parse(JSONObject json) {
        if (json == null) {
            return null;
        }

        DpCountryAndCity item = new DpCountryAndCity();
        item.id = JsonParser.getNullableString(json, "code");
        item.name = JsonParser.getNullableString(json, "name");

        // The list is created only when the array has entries, so getCurrencies returns null when
        // the array is missing or empty. Entries that Currency.parseAllowNull turns into null are
        // dropped; for example, three entries with one null give a list of two.
        JSONArray array = json.optJSONArray("currencies");
        int cnt = array == null ? 0 : array.length();
        if (cnt > 0) {
            item.currencies = new ArrayList<>(cnt);
            for (int i = 0; i < cnt; i++) {
                Currency currency = Currency.parseAllowNull(array.optJSONObject(i));
                if (currency != null){
                    item.currencies.add(currency);
                }
            }
        }

        return item;
    }

    private List<Currency> currencies;

    /**
     * Private, so instances come only from parse or the parcel constructor.
     */
    private DpCountryAndCity() {
    }

    public List<Currency> getCurrencies() {
        return currencies;
    }

    protected DpCountryAndCity(Parcel in) {
        super(in);
        // Must follow super(in) to match the write order; writeTypedList and createTypedArrayList
        // carry a null list across as null.
        currencies = in.createTypedArrayList(Currency.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(currencies);
    }

    public static final Parcelable.Creator<DpCountryAndCity> CREATOR = new Parcelable.Creator<DpCountryAndCity>() {
        @Override
        public DpCountryAndCity createFromParcel(Parcel in) {
            return new DpCountryAndCity(in);
        }

        @Override
        public DpCountryAndCity[] newArray(int size) {
            return new DpCountryAndCity[size];
        }
    };
}
