/*
 * Holds a list of cheques and an accrued-bonus caption parsed from one JSON object, and can be
 * passed through a Parcel. Each array entry is turned into an AdmitadCheque through
 * AdmitadCheque.parse, and the parcel form delegates each cheque to AdmitadCheque.CREATOR.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class AdmitadChequeList implements Parcelable {
    private List<AdmitadCheque> cheques;
    private String accruedBonusText;

    public static AdmitadChequeList parse(JSONObject json) {
        if (json == null) return null;
        return new AdmitadChequeList(json);
    }

    protected AdmitadChequeList(JSONObject json) {
        // A missing or non-array cheques key yields length 0, so after JSON parsing cheques is an
        // empty list, never null.
        JSONArray chequesArray = json.optJSONArray("cheques");
        int length = chequesArray == null ? 0 : chequesArray.length();
        cheques = new ArrayList<>(length);
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                // Entries that are not objects come back from optJSONObject as null,
                // AdmitadCheque.parse returns null for them, and they are dropped; e.g. [{...}, 5,
                // {...}] gives two cheques.
                AdmitadCheque cheque = AdmitadCheque.parse(chequesArray.optJSONObject(i));
                if (cheque != null) cheques.add(cheque);
            }
        }
        accruedBonusText = JsonParser.getNullableString(json, "accruedBonusText");
    }

    public List<AdmitadCheque> getCheques() {
        return cheques;
    }

    public String getAccruedBonusText() {
        return accruedBonusText;
    }

    protected AdmitadChequeList(Parcel in) {
        // Rebuilds each cheque with AdmitadCheque.CREATOR to match writeTypedList, then reads the
        // caption second, as it was written.
        cheques = in.createTypedArrayList(AdmitadCheque.CREATOR);
        accruedBonusText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(cheques);
        dest.writeString(accruedBonusText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdmitadChequeList> CREATOR = new Creator<AdmitadChequeList>() {
        @Override
        public AdmitadChequeList createFromParcel(Parcel in) {
            return new AdmitadChequeList(in);
        }

        @Override
        public AdmitadChequeList[] newArray(int size) {
            return new AdmitadChequeList[size];
        }
    };
}
