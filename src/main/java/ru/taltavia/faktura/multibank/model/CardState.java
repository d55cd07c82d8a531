/*
 * Reason for blocking a card, offered as a selectable item: parse maps JSON "id" and "reason" onto
 * the id and name fields inherited from SelectItem and keeps "agreement" separately. Parcel
 * support writes the parent's fields first through super, then agreement, and reads them back in
 * that same order.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;

/**
 * Причина блокировки карты
 */

@SuppressWarnings("unused")
public class CardState extends SelectItem {
    private String agreement;

    /**
     * Null JSON gives null rather than an empty object; missing keys leave the fields null.
     */
    public static CardState parse(JSONObject data) {
        if (data == null) {
            return null;
        }
        CardState result = new CardState();
        result.id = JsonParser.getNullableString(data, "id");
        result.name = JsonParser.getNullableString(data, "reason");
        result.agreement = JsonParser.getNullableString(data, "agreement");
        return result;
    }

    private CardState() {}

    public String getAgreement() {
        return agreement;
    }

    // region Parcelable
    protected CardState(Parcel in) {
        super(in);
        agreement = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(agreement);
    }

    public static final Creator<CardState> CREATOR = new Creator<CardState>() {
        @Override
        public CardState createFromParcel(Parcel in) {
            return new CardState(in);
        }

        @Override
        public CardState[] newArray(int size) {
            return new CardState[size];
        }
    };
    //endregion
}
