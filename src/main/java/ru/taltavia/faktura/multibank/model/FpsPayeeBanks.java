/*
 * Holds the payee banks offered for a transfer and the default choice, tagged with the id of the
 * bank the request was made for. parse always returns an instance. The bank id comes from the
 * caller rather than from JSON, so it is set even when the JSON object is null, in which case the
 * other two fields stay null.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;

public class FpsPayeeBanks implements Parcelable {

    private long bankId;
    private String defaultPayeeBank;
    private List<SelectItem> payeeBanks;

    public static FpsPayeeBanks parse(JSONObject json, long bankId) {
        FpsPayeeBanks fpsPayeeBanks = new FpsPayeeBanks();
        fpsPayeeBanks.bankId = bankId;
        if (json != null) {
            fpsPayeeBanks.defaultPayeeBank = JsonParser.getNullableString(json, "defaultPayeeBank");
            // SelectItem.parseArray builds the list from the named key of this object.
            fpsPayeeBanks.payeeBanks = SelectItem.parseArray(json, "payeeBanks");
        }
        return fpsPayeeBanks;
    }

    protected FpsPayeeBanks() {
    }

    public long getBankId() {
        return bankId;
    }

    public String getDefaultPayeeBank() {
        return defaultPayeeBank;
    }

    public List<SelectItem> getPayeeBanks() {
        return payeeBanks;
    }

    /**
     * Field order mirrors writeToParcel: id, then default bank, then the list.
     */
    protected FpsPayeeBanks(Parcel in) {
        bankId = in.readLong();
        defaultPayeeBank = in.readString();
        payeeBanks = in.createTypedArrayList(SelectItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(bankId);
        dest.writeString(defaultPayeeBank);
        dest.writeTypedList(payeeBanks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FpsPayeeBanks> CREATOR = new Creator<FpsPayeeBanks>() {
        @Override
        public FpsPayeeBanks createFromParcel(Parcel in) {
            return new FpsPayeeBanks(in);
        }

        @Override
        public FpsPayeeBanks[] newArray(int size) {
            return new FpsPayeeBanks[size];
        }
    };
}
