/*
 * Holds a kpp value and a name taken from a JSON object and passes them between Android components
 * as a Parcelable. The no-argument constructor is private, so instances come only from parse or
 * from the Parcel constructor. Either field may be null.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class SearchRequisitesResult implements Parcelable {
    private String kpp;
    private String name;

    public static SearchRequisitesResult parse(JSONObject json) {
        // A null object gives null rather than an empty result, so callers must check the return
        // value.
        if (json == null) return null;
        SearchRequisitesResult result = new SearchRequisitesResult();
        result.kpp = JsonParser.getNullableString(json, "kpp");
        result.name = JsonParser.getNullableString(json, "name");
        return result;
    }

    private SearchRequisitesResult() {
    }

    public String getKpp() {
        return kpp;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads the two strings in the order writeToParcel writes them: kpp, then name.
     */
    protected SearchRequisitesResult(Parcel in) {
        kpp = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(kpp);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SearchRequisitesResult> CREATOR = new Creator<SearchRequisitesResult>() {
        @Override
        public SearchRequisitesResult createFromParcel(Parcel in) {
            return new SearchRequisitesResult(in);
        }

        @Override
        public SearchRequisitesResult[] newArray(int size) {
            return new SearchRequisitesResult[size];
        }
    };
}
