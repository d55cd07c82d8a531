/*
 * Holds one bank found by a currency-bank search so it can be shown as a row in a drop-down list
 * of results. Built by parse from a server JSON object, or by the public constructor as a
 * placeholder row flagged fake. The searchByName flag set at construction decides three things
 * together: which value becomes the id, which value getName shows as the main text, and which
 * value getHint shows as the secondary text. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/**
 * Компонент результата
 * для отображения в выпадающем списке результатов поиска банка
 */

public class CurrencyBankSelectItem extends SelectItem implements
        ComboboxAdapter.HintItem {
    /**
     * Defaults to true, so placeholder rows made by the public constructor show their description
     * through getName.
     */
    private boolean searchByName = true;

    private String bicOrSwift;
    private String corAccount;
    private SelectItem country;
    private String city;
    private String street;
    /**
     * Marks a placeholder row rather than a real bank; getHint then shows the localized not-found
     * text instead of bank data.
     */
    private boolean fakeResult;

    /**
     * Returns null for a null object. Missing string fields come back as null, and country is
     * taken from the nested country object.
     */
    public static CurrencyBankSelectItem parse(JSONObject json,
                                               boolean searchByName) {
        if (json == null) return null;

        String bankName = JsonParser.getNullableString(json, "name");
        String bicOrSwift = JsonParser.getNullableString(json, "bicOrSwift");

        CurrencyBankSelectItem item = new CurrencyBankSelectItem(
                searchByName, bankName, bicOrSwift);

        item.corAccount = JsonParser.getNullableString(json, "corAccount");
        item.country = parseForSpinnerRowValue(json.optJSONObject("country"));
        item.city = JsonParser.getNullableString(json, "city");
        item.street = JsonParser.getNullableString(json, "street");

        return item;
    }

    /**
     * Builds a placeholder row whose id and name are both the description. Its code, account and
     * address stay null.
     */
    public CurrencyBankSelectItem(boolean fake, String description) {
        fakeResult = fake;
        id = description;
        name = description;
    }

    private CurrencyBankSelectItem(
            boolean searchByName, String bankName, String bicOrSwift) {
        this.searchByName = searchByName;
        // The id follows the searched field: a name search keyed by bank "X" gets id "X", while a
        // code search gets the code as its id.
        this.id = searchByName ? bankName : bicOrSwift;
        this.name = bankName;
        this.bicOrSwift = bicOrSwift;
    }

    /**
     * Возвращает имя банка или БИК SWIFT код
     */
    @Override
    public String getName() {
        // Shows the value the user searched by, so the typed text matches the main line of the
        // row.
        return searchByName ? name : bicOrSwift;
    }

    /**
     * Возвращает один из показываемых текстов
     */
    @Override
    public String getHint() {
        String descr;
        if (fakeResult) {
            descr = FakturaApp.getContext().getString(R.string.cur_bank_not_found);
        } else {
            // Shows the other field as secondary text: the code under a name-search result, the
            // bank name under a code-search result.
            descr = searchByName ? bicOrSwift : name;
        }
        return descr;
    }

    public boolean isFakeResult() {
        return fakeResult;
    }

    public String getBankName() {
        return name;
    }

    public SelectItem createBankName() {
        return fromOnlyName(name);
    }

    public SelectItem createBicOrSwift() {
        return fromOnlyName(bicOrSwift);
    }

    public String getCorAccount() {
        return corAccount;
    }

    public SelectItem getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    protected CurrencyBankSelectItem(Parcel in) {
        // The superclass reads its own fields first, matching the order in writeToParcel.
        super(in);
        searchByName = in.readByte() == 1;
        fakeResult = in.readByte() == 1;
        bicOrSwift = in.readString();
        corAccount = in.readString();
        country = in.readParcelable(SelectItem.class.getClassLoader());
        city = in.readString();
        street = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (searchByName ? 1 : 0));
        dest.writeByte((byte) (fakeResult ? 1 : 0));
        dest.writeString(bicOrSwift);
        dest.writeString(corAccount);
        dest.writeParcelable(country, flags);
        dest.writeString(city);
        dest.writeString(street);
    }

    public static final Parcelable.Creator<CurrencyBankSelectItem> CREATOR = new Parcelable.Creator<CurrencyBankSelectItem>() {
        @Override
        public CurrencyBankSelectItem createFromParcel(Parcel in) {
            return new CurrencyBankSelectItem(in);
        }

        @Override
        public CurrencyBankSelectItem[] newArray(int size) {
            return new CurrencyBankSelectItem[size];
        }
    };
}
