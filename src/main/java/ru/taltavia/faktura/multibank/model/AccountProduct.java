package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Продукт для открытия счёта
 */
public class AccountProduct implements Parcelable {
    private long id;
    private String name;
    private List<AccountProductTerm> terms;

    public static AccountProduct parse(JSONObject json) {
        return json == null ? null : new AccountProduct(json);
    }

    private AccountProduct(JSONObject json) {
        id = JsonParser.getNotNullableLong(json, "id");
        name = JsonParser.getNullableString(json, "name");
        terms = parseTerms(json.optJSONArray("terms"));
    }

    static List<AccountProductTerm> parseTerms(JSONArray json) {
        int length = json == null ? 0 : json.length();
        List<AccountProductTerm> terms = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            AccountProductTerm term = AccountProductTerm.parse(json.optJSONObject(i));
            if (term != null) {
                terms.add(term);
            }
        }
        return terms;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<AccountProductTerm> getTerms() {
        return terms;
    }

    private AccountProduct(Parcel in) {
        id = in.readLong();
        name = in.readString();
        terms = in.createTypedArrayList(AccountProductTerm.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeTypedList(terms);
    }

    public static final Creator<AccountProduct> CREATOR = new Creator<AccountProduct>() {
        @Override
        public AccountProduct createFromParcel(Parcel in) {
            return new AccountProduct(in);
        }

        @Override
        public AccountProduct[] newArray(int size) {
            return new AccountProduct[size];
        }
    };
}
