/*
 * Parses a deposit product from a JSON object, along with its list of DepositProductTerm, and
 * carries it as a Parcelable. parse returns null for products whose terms all failed to parse, so
 * callers only receive products that have at least one term. The display helpers derive labels and
 * choice flags from multiCurrency, maxPeriod, savings and the number of terms.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.StringUtils;

public class DepositProduct implements Parcelable {
    private long id;
    private String name;
    private String description;
    private boolean savings;
    private Integer minPeriod;
    private Integer maxPeriod;
    private boolean multiCurrency;
    private String url;
    private List<DepositProductTerm> terms;

    /**
     * The object is built in full first and then discarded when its term list is null or empty.
     */
    public static DepositProduct parse(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        DepositProduct product = new DepositProduct(json);
        // Products without any terms are skipped
        return product.terms != null && !product.terms.isEmpty() ? product : null;
    }

    private DepositProduct(JSONObject json) throws JSONException {
        id = JsonParser.getNotNullableLong(json, "id");
        name = JsonParser.getNullableString(json, "name");
        description = JsonParser.getNullableString(json, "description");
        savings = JsonParser.getBoolean(json, "savings");
        minPeriod = JsonParser.getNullableInteger(json, "minPeriod");
        maxPeriod = JsonParser.getNullableInteger(json, "maxPeriod");
        multiCurrency = JsonParser.getBoolean(json, "multiCurrency");
        url = JsonParser.getNullableString(json, "url");
        // A missing or non-array "terms" gives a length of 0. An item that is not an object makes
        // DepositProductTerm.parse return null, and addTerm skips it.
        JSONArray jsonArray = json.optJSONArray("terms");
        int len = jsonArray == null ? 0 : jsonArray.length();
        for (int i = 0; i < len; i++) {
            addTerm(DepositProductTerm.parse(jsonArray.optJSONObject(i)));
        }
    }


    /**
     * terms is created lazily, so it stays null when no term was added.
     */
    private void addTerm(DepositProductTerm term) {
        if (term == null) {
            return;
        }
        if (terms == null) {
            terms = new ArrayList<>(5);
        }
        terms.add(term);
    }

    public List<DepositProductTerm> getTerms() {
        return terms;
    }

    public long getId() {
        return id;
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

    /**
     * True when the product is multi-currency or has fewer than two terms. For example, two terms
     * with multiCurrency false give false, and a single term gives true.
     */
    public boolean isCanChooseWholeDeposit() {
        return multiCurrency || terms == null || terms.size() < 2;
    }

    /**
     * Mirrors isCanChooseWholeDeposit on multiCurrency. With zero or one term, both methods return
     * true.
     */
    public boolean isCanShowOnlyOneCurrency() {
        return !multiCurrency || terms == null || terms.size() < 2;
    }

    /**
     * maxPeriod takes precedence over savings, and minPeriod is not used here. The result is null
     * when maxPeriod is null and the product is not savings.
     */
    public String getPeriod(Context context) {
        return maxPeriod != null ?
                context.getString(R.string.term_up_to, StringUtils.formatDaysUp(context, maxPeriod))
                : savings ? context.getString(R.string.deposit_type_savings) : null;
    }

    /**
     * A hint is shown only for products with two or more terms. The text chosen depends on
     * multiCurrency.
     */
    public String getMultiCurrencyHint(Context context) {
        return terms != null && terms.size() >= 2 ? context.getString(multiCurrency ? R.string.multideposit_true : R.string.multideposit_false) : null;
    }

    // region [PARCELABLE]
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the same order writeToParcel writes them. Boolean flags are stored as bytes
     * 1 or 0.
     */
    private DepositProduct(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        savings = in.readByte() == 1;
        // readValue keeps null periods as null instead of turning them into 0.
        minPeriod = (Integer) in.readValue(null);
        maxPeriod = (Integer) in.readValue(null);
        multiCurrency = in.readByte() == 1;
        url = in.readString();
        terms = in.createTypedArrayList(DepositProductTerm.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeByte((byte) (savings ? 1 : 0));
        dest.writeValue(minPeriod);
        dest.writeValue(maxPeriod);
        dest.writeByte((byte) (multiCurrency ? 1 : 0));
        dest.writeString(url);
        dest.writeTypedList(terms);
    }

    public static final Creator<DepositProduct> CREATOR = new Creator<DepositProduct>() {
        @Override
        public DepositProduct createFromParcel(Parcel in) {
            return new DepositProduct(in);
        }

        @Override
        public DepositProduct[] newArray(int size) {
            return new DepositProduct[size];
        }
    };
    // endregion
}
