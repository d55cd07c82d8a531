/*
 * Holds the result of a finished operation, built either from a server JSON object plus template
 * flags or from a Parcel. The JSON constructor copies nullable amounts, currencies, texts and the
 * order id, and derives byTemplate from the name and code arguments. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them, with a presence byte before each
 * nullable number. isEmpty lets callers tell whether the core payload arrived at all.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Сущность завершенной операции.
 */
public class CompletedOperation implements Parcelable {
    private List<String> crossServiceCodes;
    private Double amount;
    private Double commission;
    private Currency currency;
    private Currency currencyCommission;
    private String type;
    private String abonent;
    private Long orderId;
    private PfmIcon pfmIconObject;
    private boolean onlySaveTemplate;
    private boolean onlyChangeParam;
    private boolean byTemplate;
    private String message;
    private String operationStatusIconName;
    /**
     * Stays null when the JSON has no "crossServiceState" array; writeTypedList and
     * createTypedArrayList carry that null through a parcel round trip unchanged.
     */
    private List<CrossServiceState> crossServiceStates;

    /**
     * The three flags are set even when the JSON object is null; in that case every data field
     * stays null, so isEmpty returns true.
     */
    public CompletedOperation(JSONObject completedOperationObject, boolean isOnlySaveTemplate, boolean isOnlyChangeParam, String name, String code) {
        onlySaveTemplate = isOnlySaveTemplate;
        onlyChangeParam = isOnlyChangeParam;
        // True when either argument has text, e.g. name "" and code "A1" gives true, while both
        // null or empty gives false.
        byTemplate = !TextUtils.isEmpty(name) || !TextUtils.isEmpty(code);
        if (completedOperationObject != null) {
            amount = JsonParser.getNullableDouble(completedOperationObject, "amount");
            commission = JsonParser.getNullableDouble(completedOperationObject, "commission");
            currency = Currency.parseAllowNull(completedOperationObject.optJSONObject("currency"));
            currencyCommission = Currency.parseAllowNull(completedOperationObject.optJSONObject("currencyCommission"));
            type = JsonParser.getNullableString(completedOperationObject, "type");
            abonent = JsonParser.getNullableString(completedOperationObject, "abonent");
            orderId = JsonParser.getNullableLong(completedOperationObject, "orderId");
            pfmIconObject = PfmIcon.parse(completedOperationObject.optJSONObject("pfmIconObject"));
            message = JsonParser.getNullableString(completedOperationObject, "message");
            // The JSON key is "iconName", not the field name, so a rename on either side breaks
            // this mapping silently.
            operationStatusIconName = JsonParser.getNullableString(completedOperationObject, "iconName");

            //Список результатов в зависимости от статуса операции по списанию и зачислению средств.
            JSONArray csArray = completedOperationObject.optJSONArray("crossServiceState");
            if (csArray != null) {
                // The list is sized to the array; optJSONObject yields null for elements that are
                // not objects, and whatever CrossServiceState.parse returns for them is still
                // added, so the list length always equals the array length.
                crossServiceStates = new ArrayList<>(csArray.length());
                for (int i = 0; i < csArray.length(); ++i)
                    crossServiceStates.add(CrossServiceState.parse(csArray.optJSONObject(i)));
            }
        }
    }

    /**
     * Only amount, commission, type and abonent are checked; an object carrying just an orderId or
     * a message still counts as empty.
     */
    public boolean isEmpty() {
        return amount == null && commission == null && TextUtils.isEmpty(type) && TextUtils.isEmpty(abonent);
    }

    /**
     * Each nullable number is preceded by a byte where 0 means null, and booleans are single bytes
     * where only 1 reads as true.
     */
    protected CompletedOperation(Parcel in) {
        if (in.readByte() == 0) {
            amount = null;
        } else {
            amount = in.readDouble();
        }
        if (in.readByte() == 0) {
            commission = null;
        } else {
            commission = in.readDouble();
        }
        currency = in.readParcelable(Currency.class.getClassLoader());
        currencyCommission = in.readParcelable(Currency.class.getClassLoader());
        type = in.readString();
        abonent = in.readString();
        if (in.readByte() == 0) {
            orderId = null;
        } else {
            orderId = in.readLong();
        }
        pfmIconObject = in.readParcelable(PfmIcon.class.getClassLoader());
        onlySaveTemplate = in.readByte() == 1;
        onlyChangeParam = in.readByte() == 1;
        byTemplate = in.readByte() == 1;
        message = in.readString();
        operationStatusIconName = in.readString();
        // Must stay last, matching the final writeTypedList in writeToParcel.
        crossServiceStates = in.createTypedArrayList(CrossServiceState.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 0 for null or 1 followed by the value; the constructor reading the parcel depends
        // on this exact field order.
        if (amount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(amount);
        }
        if (commission == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(commission);
        }
        // writeParcelable accepts null references, so missing currencies and the icon survive the
        // round trip as null.
        dest.writeParcelable(currency, flags);
        dest.writeParcelable(currencyCommission, flags);
        dest.writeString(type);
        dest.writeString(abonent);
        if (orderId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(orderId);
        }
        dest.writeParcelable(pfmIconObject, flags);
        dest.writeByte((byte) (onlySaveTemplate ? 1 : 0));
        dest.writeByte((byte) (onlyChangeParam ? 1 : 0));
        dest.writeByte((byte) (byTemplate ? 1 : 0));
        dest.writeString(message);
        dest.writeString(operationStatusIconName);
        dest.writeTypedList(crossServiceStates);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Double getAmount() {
        return amount;
    }

    public Double getCommission() {
        return commission;
    }

    public Currency getCurrency() {
        return currency;
    }

    public Currency getCurrencyCommission() {
        return currencyCommission;
    }

    public String getType() {
        return type;
    }

    public String getAbonent() {
        return abonent;
    }

    public Long getOrderId() {
        return orderId;
    }

    public PfmIcon getPfmIconObject() {
        return pfmIconObject;
    }

    public boolean isOnlySaveTemplate() {
        return onlySaveTemplate;
    }

    public boolean isOnlyChangeParam() {
        return onlyChangeParam;
    }

    public boolean isByTemplate() {
        return byTemplate;
    }

    public String getMessage() {
        return message;
    }

    public String getOperationStatusIconName() {
        return operationStatusIconName;
    }

    public List<CrossServiceState> getCrossServiceStates() {
        return crossServiceStates;
    }

    public static final Creator<CompletedOperation> CREATOR = new Creator<CompletedOperation>() {
        @Override
        public CompletedOperation createFromParcel(Parcel in) {
            return new CompletedOperation(in);
        }

        @Override
        public CompletedOperation[] newArray(int size) {
            return new CompletedOperation[size];
        }
    };
}
