/*
 * Holds one bank contact, a phone number with optional notes, built either from JSON objects or
 * from a delimited phone string, and Parcelable so it can pass between components. getContacts
 * chooses the source: JSON array text wins when present, otherwise the phone string is split.
 * toString writes the fields back as a JSON-style object with notes and phone keys.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class BankContact implements Parcelable {
    private String phone;
    private String notes;

    /**
     * Unlike the other parse methods in these models, a null object gives an empty contact with
     * both fields null rather than null.
     */
    public static BankContact parse(JSONObject json) {
        BankContact bank = new BankContact();
        if (json == null) return bank;

        bank.phone = JsonParser.getNullableString(json, "phone");
        bank.notes = JsonParser.getNullableString(json, "notes");

        return bank;
    }

    /**
     * Returns null only when both inputs are empty. JSONException is thrown when contacts is not a
     * JSON array or holds an element that is not an object, since getJSONObject does not skip such
     * entries.
     */
    public static List<BankContact> getContacts(String contacts, String phones) throws JSONException {
        boolean isBanks = !TextUtils.isEmpty(contacts);
        if (!isBanks && TextUtils.isEmpty(phones)) return null;
        List<BankContact> banks;
        if (isBanks) {
            JSONArray array = new JSONArray(contacts);
            banks = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                banks.add(BankContact.parse(array.getJSONObject(i)));
            }
        } else {
            // Splits on semicolons and commas without trimming, so "111; 222,333" gives "111", "
            // 222" and "333"; String.split drops trailing empty pieces, but "111;;222" still
            // yields a contact with an empty phone between the other two.
            List<String> phonesList = Arrays.asList(phones.split("[;,]"));
            banks = new ArrayList<>(phonesList.size());
            for (String phone : phonesList)
                banks.add(new BankContact(phone));
        }
        return banks;
    }

    private BankContact() {
    }

    public BankContact(String phone) {
        this.phone = phone;
    }

    @Override
    public String toString() {
        // A null field appears as the text null inside the quotes.
        return "{\"notes\":\"" + notes + "\",\"phone\":\"" + phone + "\"}";
    }

    /**
     * Reads phone then notes, the same order writeToParcel uses.
     */
    private BankContact(Parcel in) {
        phone = in.readString();
        notes = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phone);
        dest.writeString(notes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getNotes() {
        return notes;
    }

    public String getPhone() {
        return phone;
    }

    public static final Creator<BankContact> CREATOR = new Creator<BankContact>() {
        @Override
        public BankContact createFromParcel(Parcel in) {
            return new BankContact(in);
        }

        @Override
        public BankContact[] newArray(int size) {
            return new BankContact[size];
        }
    };
}
