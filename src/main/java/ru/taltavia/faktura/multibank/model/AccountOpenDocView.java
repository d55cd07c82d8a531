package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Детали заявки на открытие счёта: сумма и валюта пополнения
 */
public class AccountOpenDocView extends AbstractDocView {

    private Double amount;
    private Currency currency;

    public static AccountOpenDocView parse(JSONObject json) throws JSONException {
        return json == null ? new AccountOpenDocView() : new AccountOpenDocView(json);
    }

    private AccountOpenDocView(JSONObject json) throws JSONException {
        super(json);
        amount = JsonParser.getNullableDouble(json, "amount");
        currency = Currency.parse(json.optJSONObject("currency"));
    }

    private AccountOpenDocView() {
        // only parse
    }

    public Double getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    private AccountOpenDocView(Parcel in) {
        super(in);
        amount = (Double) in.readValue(null);
        currency = in.readParcelable(Currency.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(amount);
        dest.writeParcelable(currency, flags);
    }

    public static final Parcelable.Creator<AccountOpenDocView> CREATOR = new Parcelable.Creator<AccountOpenDocView>() {
        @Override
        public AccountOpenDocView createFromParcel(Parcel source) {
            return new AccountOpenDocView(source);
        }

        @Override
        public AccountOpenDocView[] newArray(int size) {
            return new AccountOpenDocView[size];
        }
    };
}
