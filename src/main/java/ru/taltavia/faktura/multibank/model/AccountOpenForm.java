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
 * Форма открытия счёта
 */
public class AccountOpenForm implements Parcelable {

    private String name;
    private String description;
    private String url;
    private String agreement;
    private List<String> fileNames;
    private List<FilialOffice> offices;
    private List<AccountProductTerm> terms;

    public static AccountOpenForm parse(JSONObject json) {
        return json == null ? null : new AccountOpenForm(json);
    }

    private AccountOpenForm(JSONObject json) {
        name = JsonParser.getNullableString(json, "name");
        description = JsonParser.getNullableString(json, "description");
        url = JsonParser.getNullableString(json, "url");
        agreement = JsonParser.getNullableString(json, "agreement");

        JSONArray jsonFileNames = json.optJSONArray("fileNames");
        int length = jsonFileNames == null ? 0 : jsonFileNames.length();
        for (int i = 0; i < length; i++) {
            String fileName = jsonFileNames.optString(i);
            if (!TextUtils.isEmpty(fileName)) {
                if (fileNames == null) {
                    fileNames = new ArrayList<>(length);
                }
                fileNames.add(fileName);
            }
        }

        JSONArray jsonOffices = json.optJSONArray("offices");
        length = jsonOffices == null ? 0 : jsonOffices.length();
        offices = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            FilialOffice office = FilialOffice.parse(jsonOffices.optJSONObject(i));
            if (office != null) {
                offices.add(office);
            }
        }

        terms = AccountProduct.parseTerms(json.optJSONArray("terms"));
    }

    public boolean canOpen() {
        return terms != null && !terms.isEmpty();
    }

    /**
     * Есть ли на форме выбор счёта для пополнения
     */
    public boolean containsAccountsFields() {
        if (terms != null) {
            for (AccountProductTerm term : terms) {
                if (term.getAccountsForOpen() != null && !term.getAccountsForOpen().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getAgreement() {
        return agreement;
    }

    public List<String> getFileNames() {
        return fileNames;
    }

    public List<FilialOffice> getOffices() {
        return offices;
    }

    /**
     * Валюты, в которых можно открыть счёт
     */
    public List<Currency> getCurrencies() {
        List<Currency> currencies = new ArrayList<>(terms == null ? 0 : terms.size());
        if (terms != null) {
            for (AccountProductTerm term : terms) {
                currencies.add(term.getCurrency());
            }
        }
        return currencies;
    }

    public AccountProductTerm getTerm(Currency currency) {
        if (terms == null || currency == null) {
            return null;
        }
        for (AccountProductTerm term : terms) {
            if (currency.equals(term.getCurrency())) {
                return term;
            }
        }
        return null;
    }

    private AccountOpenForm(Parcel in) {
        name = in.readString();
        description = in.readString();
        url = in.readString();
        agreement = in.readString();
        fileNames = in.createStringArrayList();
        offices = in.createTypedArrayList(FilialOffice.CREATOR);
        terms = in.createTypedArrayList(AccountProductTerm.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(agreement);
        dest.writeStringList(fileNames);
        dest.writeTypedList(offices);
        dest.writeTypedList(terms);
    }

    public static final Creator<AccountOpenForm> CREATOR = new Creator<AccountOpenForm>() {
        @Override
        public AccountOpenForm createFromParcel(Parcel source) {
            return new AccountOpenForm(source);
        }

        @Override
        public AccountOpenForm[] newArray(int size) {
            return new AccountOpenForm[size];
        }
    };
}
