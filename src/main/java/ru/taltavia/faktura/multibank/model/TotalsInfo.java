/*
 * Summarises one product group for display: the sums per currency, the group type, a date, bonus
 * totals and a flag that loan data is still being refreshed. parse builds it from a server JSON
 * array of sums, and createZeroCopy builds a placeholder of the same type holding one zero sum.
 * getSubText picks the caption from the type, the refresh flag and the date. The fields are
 * parceled in a fixed order that the parcel constructor repeats.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetMainPageRequest;
import ru.taltavia.faktura.multibank.util.TimeUtils;

public class TotalsInfo implements Parcelable {
    private ArrayList<TotalAmount> totalsList;
    private ProductsInfo.TypeMode type;
    private String date;

    private ArrayList<BonusTotal> bonusTotals;

    private boolean needRefreshLoanInfo;

    /**
     * Returns null only when the array is null or empty, no refresh is pending and bonusTotals is
     * null; otherwise it returns an object even if the list is empty. Entries that
     * TotalAmount.parse rejects are skipped: a three-element array with one entry lacking "amount"
     * yields two totals.
     */
    public static TotalsInfo parse(JSONArray arr, ProductsInfo.TypeMode type, boolean needRefreshLoanInfo, String date, ArrayList<BonusTotal> bonusTotals) {
        int size = arr != null ? arr.length() : 0;
        if (size <= 0 && !needRefreshLoanInfo && bonusTotals == null) {
            return null;
        }

        TotalsInfo totalsInfo = new TotalsInfo(type);
        totalsInfo.totalsList = new ArrayList<>(size);
        totalsInfo.needRefreshLoanInfo = needRefreshLoanInfo;
        totalsInfo.date = date;
        totalsInfo.bonusTotals = bonusTotals;

        for (int i = 0; i < size; ++i) {
            TotalAmount total = TotalAmount.parse(arr.optJSONObject(i));
            if (total != null) {
                totalsInfo.totalsList.add(total);
            }
        }
        return totalsInfo;
    }

    /**
     * Copies only the type; date and bonusTotals stay null and the refresh flag stays false. The
     * currency comes from the first source total, or RUB when there is none or its currency is
     * null. For example, a source of [100 USD, 50 EUR] gives [0 USD].
     */
    public static TotalsInfo createZeroCopy(TotalsInfo src) {
        TotalsInfo copyProdTotalsSum = new TotalsInfo(src.type);
        copyProdTotalsSum.totalsList = new ArrayList<>(1);
        Currency currency = null;
        if (src.totalsList != null && !src.totalsList.isEmpty()) {
            currency = src.totalsList.get(0).getCurrency();
        }
        if (currency == null) {
            currency = Currency.RUB;
        }
        copyProdTotalsSum.totalsList.add(new TotalAmount(0, currency));
        return copyProdTotalsSum;
    }

    private TotalsInfo(ProductsInfo.TypeMode type) {
        this.type = type;
    }

    public ArrayList<TotalAmount> getTotalsList() {
        // While a loan refresh is pending this returns null, even though parse filled the list.
        return needRefreshLoanInfo ? null : totalsList;
    }

    public ArrayList<BonusTotal> getBonusTotals() {
        return bonusTotals;
    }

    public int getTitleId() {
        // Throws NullPointerException if the object was built with a null type.
        return type.getAllTitle();
    }

    public String getSubText(Context context) {
        switch (type) {
            case LOANS:
                // While the refresh is pending, the "updating" text is shown while
                // GetMainPageRequest.ATTEMPT_COUNT is below 3, and the "failed" text from 3 on.
                // For example, a count of 2 gives product_info_update and 3 gives
                // product_info_update_failed.
                if (needRefreshLoanInfo) {
                    return context.getString(GetMainPageRequest.ATTEMPT_COUNT < 3 ? R.string.product_info_update : R.string.product_info_update_failed);
                } else {
                    String text = context.getString(R.string.loans_for_payment_title);
                    // The date is added after a single space only when it is present.
                    return !TextUtils.isEmpty(date) ? (text + " " + TimeUtils.formatFutureDate(date, context)) : text;
                }
            case DEPOSITS:
                // Deposits get no caption without a date. The prefix and the formatted date are
                // joined with no space added here.
                return TextUtils.isEmpty(date) ? null : context.getString(R.string.deposit_payout_short) +
                        TimeUtils.formatFutureDate(date, context);
            // Any other type has no caption.
            default:
                return null;
        }
    }

    public ProductsInfo.TypeMode getType() {
        return type;
    }

    public boolean isNeedRefreshLoanInfo() {
        return needRefreshLoanInfo;
    }

    /**
     * Mirrors writeToParcel. The type travels as its constant name and is restored with valueOf,
     * and the flag is one byte where 1 means true.
     */
    private TotalsInfo(Parcel in) {
        totalsList = in.createTypedArrayList(TotalAmount.CREATOR);
        type = ProductsInfo.TypeMode.valueOf(in.readString());
        date = in.readString();
        bonusTotals = in.createTypedArrayList(BonusTotal.CREATOR);
        needRefreshLoanInfo = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(totalsList);
        dest.writeString(type.name());
        dest.writeString(date);
        dest.writeTypedList(bonusTotals);
        dest.writeByte((byte) (needRefreshLoanInfo ? 1 : 0));
    }

    public static final Creator<TotalsInfo> CREATOR = new Creator<TotalsInfo>() {
        @Override
        public TotalsInfo createFromParcel(Parcel source) {
            return new TotalsInfo(source);
        }

        @Override
        public TotalsInfo[] newArray(int size) {
            return new TotalsInfo[size];
        }
    };
}
