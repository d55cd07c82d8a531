/*
 * Currency model built from a JSON object or restored from a Parcel, with code, short name, full
 * name, rounding decimals and a promo flag. The promo flag is worked out once from the code, when
 * JSON is parsed, and is then carried through parcelling rather than recomputed. The display
 * helpers choose between code and shortName. Which they return depends on the promo flag and, for
 * rubles, on FakturaApp.isRu(). Equality and hashing look only at the code.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class Currency implements Parcelable {
    public static final String GBP_CODE = "GBP";
    public static final String EUR_CODE = "EUR";
    public static final String CHF_CODE = "CHF";
    public static final String KZT_CODE = "KZT";
    public static final String RUB_CODE = "RUB";
    public static final String RUR_CODE = "RUR";
    public static final String USD_CODE = "USD";
    public static final String UAH_CODE = "UAH";
    public static final String PLN_CODE = "PLN";
    public static final String CZK_CODE = "CZK";
    public static final int DEFAULT_ROUND_DECIMALS = 2;

    /**
     * Shared ruble instance that sets only code and roundDecimals, so its shortName, name and
     * promo flag stay at their defaults.
     */
    public static final Currency RUB = new Currency(RUB_CODE, DEFAULT_ROUND_DECIMALS);

    private String shortName;
    private String code;
    private String name;
    private int roundDecimals;
    private boolean promocode;

    /**
     * A null JSON object gives an empty Currency with a null code rather than null, so callers can
     * dereference the result.
     */
    public static Currency parse(JSONObject json) {
        if (json == null) return new Currency();

        return new Currency(json);
    }

    /**
     * Unlike parse, passes a missing JSON object through as null.
     */
    public static Currency parseAllowNull(JSONObject json) {
        if (json == null) return null;

        return new Currency(json);
    }

    public Currency(JSONObject json) {
        shortName = JsonParser.getNullableString(json, "shortName");
        code = JsonParser.getNullableString(json, "code");
        name = JsonParser.getNullableString(json, "name");
        // Math.abs turns a negative decimals count into a positive one, for example -2 becomes 2.
        roundDecimals = Math.abs(JsonParser.getNotNullableInt(json, "roundDecimals"));
        // The promo flag depends only on the parsed code, so it is fixed here and never updated.
        promocode = isPromo(code);
    }

    public Currency() {
    }

    private Currency(String code, int roundDecimals) {
        this.code = code;
        this.roundDecimals = roundDecimals;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    private Currency(Parcel parcel) {
        shortName = parcel.readString();
        code = parcel.readString();
        name = parcel.readString();
        roundDecimals = parcel.readInt();
        promocode = parcel.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(shortName);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeInt(roundDecimals);
        dest.writeByte((byte) (promocode ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Currency> CREATOR = new Creator<Currency>() {
        @Override
        public Currency createFromParcel(Parcel in) {
            return new Currency(in);
        }

        @Override
        public Currency[] newArray(int size) {
            return new Currency[size];
        }
    };

    public String getDisplayName() {
        // Rubles (RUB or RUR, any case) show shortName only when FakturaApp.isRu() is true, while
        // promo currencies always show shortName; everything else shows the code.
        if ((FakturaApp.isRu() && isRu(code)) || promocode) {
            return shortName;
        }

        return code;
    }

    public static boolean isRu(String currency) {
        return RUB_CODE.equalsIgnoreCase(currency) || RUR_CODE.equalsIgnoreCase(currency);
    }

    /**
     * A promo code is exactly three characters: "F" followed by two digits. For example "F12"
     * matches, while "FAB", "F1" and "f12" do not.
     */
    private static boolean isPromo(String currencyCode) {
        return currencyCode != null && currencyCode.length() == 3 && currencyCode.startsWith("F") &&
                Character.isDigit(currencyCode.codePointAt(1)) && Character.isDigit(currencyCode.codePointAt(2));
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getRoundDecimals() {
        return roundDecimals;
    }

    /**
     * Promo currencies show shortName; any other currency shows its raw code.
     */
    public String getDisplayCode() {
        return promocode ? shortName : code;
    }

    public boolean isPromocode() {
        return promocode;
    }

    public String getTransferMoneyName(Context context) {
        String displayName;
        // An empty code or a null context gives an empty string instead of a localized phrase.
        if (!TextUtils.isEmpty(code) && context != null) {
            // The switch on String is case-sensitive, so "rub" falls to the default branch, giving
            // the generic "in" string, a space, then getDisplayCode().
            switch (code) {
                case RUB_CODE:
                case RUR_CODE:
                    displayName = context.getString(R.string.in_rub);
                    break;
                case USD_CODE:
                    displayName = context.getString(R.string.in_usd);
                    break;
                case EUR_CODE:
                    displayName = context.getString(R.string.in_eur);
                    break;
                default:
                    displayName = context.getString(R.string.in) + " " + getDisplayCode();
            }
        } else {
            displayName = "";
        }
        return displayName;
    }

    public String getCurrencySymbol() {
        return SumTextView.formatCurrency(this, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Matches the code ignoring case. A Currency with a null code equals only itself.
        return o != null && o instanceof Currency && code != null &&
                code.equalsIgnoreCase(((Currency) o).code);
    }

    @Override
    public int hashCode() {
        // Hashes the code exactly as stored; a null code hashes to 0.
        return code != null ? code.hashCode() : 0;
    }

    @Override
    public String toString() {
        // A currency named "Euro" with code "EUR" prints as "Euro (EUR)". Without a name it prints
        // the display code alone, and without a code it prints an empty string.
        if (!TextUtils.isEmpty(code)) {
            return !TextUtils.isEmpty(name) ? name + " (" + getDisplayCode() + ")" : getDisplayCode();
        }
        return "";
    }

    /**
     * Callback for a component that receives a chosen currency.
     */
    public interface Host {
        void setCurrency(Currency currency);
    }

    /**
     * Callback notified when a currency changes on a form.
     */
    public interface FormHost {
        void currencyChange(Currency currency);
    }
}
