/*
 * Represents one slice of a pie chart. It is parsed from JSON with an amount, a percent, a color
 * and the categories it groups. Through IEntry it gives the chart the percent as its value, its
 * color, and the category icon for slices that hold a single category. xIndex does not come from
 * JSON: callers set it with setXIndex, and it travels through the parcel.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.piechart.data.IEntry;

public class PfmLegend implements IEntry, Parcelable {
    private double amount;
    private double percent;
    private int color;
    private int xIndex;
    private ArrayList<PfmCategory> categories;

    /**
     * Never returns null. A null object gives a legend with zero amounts, color 0 and no
     * categories. Categories use the string color path, so a missing color becomes light gray, and
     * null array entries are skipped. An absent or empty array leaves categories null, not an
     * empty list.
     */
    public static PfmLegend parse(JSONObject jLegend) {
        PfmLegend legend = new PfmLegend();
        if (jLegend == null) return legend;
        legend.amount = JsonParser.getNotNullableDouble(jLegend, "amount");
        legend.percent = JsonParser.getNotNullableDouble(jLegend, "percent");
        legend.color = UiUtils.getColor(JsonParser.getNullableString(jLegend, "color"),
                UiUtils.LIGHT_GRAY);

        JSONArray jCategories = jLegend.optJSONArray("categories");
        final int size = jCategories == null ? 0 : jCategories.length();
        if (size > 0) {
            legend.categories = new ArrayList<PfmCategory>(size);
            for (int i = 0; i < size; i++) {
                PfmCategory category = PfmCategory.parse(jCategories.optJSONObject(i), false);
                if (category != null) legend.categories.add(category);
            }
        }

        return legend;
    }

    private PfmLegend() {
    }

    public double getAmount() {
        return amount;
    }

    public double getPercent() {
        return percent;
    }

    /**
     * A slice with exactly one category shows that category's localized name. Zero categories or
     * several show the shared "others" label.
     */
    public String getName(Context context) {
        if (categories != null && categories.size() == 1) {
            return categories.get(0).getName();
        } else {
            return context.getString(R.string.others_expenses);
        }
    }

    /**
     * Joins the category codes with commas. Example: the codes food and taxi give "food,taxi".
     * Returns null when there are no categories.
     */
    public String getCategoryCode() {
        if (categories == null || categories.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (PfmCategory category : categories) {
            if (sb.length() > 0) sb.append(",");
            sb.append(category.getCode());
        }
        return sb.toString();
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public String getBitmapName() {
        return (categories != null && categories.size() == 1) ? categories.get(0).getIcon() : null;
    }

    @Override
    public int getXIndex() {
        return xIndex;
    }

    public void setXIndex(int offset) {
        xIndex = offset;
    }

    /**
     * Uses the percent, not the amount, as the chart value.
     */
    @Override
    public double getVal() {
        return percent;
    }

    private PfmLegend(Parcel in) {
        amount = in.readDouble();
        percent = in.readDouble();
        color = in.readInt();
        xIndex = in.readInt();
        // createTypedArrayList gives null when writeTypedList wrote a null list, so a legend with
        // no categories stays null after the round trip.
        categories = in.createTypedArrayList(PfmCategory.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(amount);
        dest.writeDouble(percent);
        dest.writeInt(color);
        dest.writeInt(xIndex);
        dest.writeTypedList(categories);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PfmLegend> CREATOR = new Creator<PfmLegend>() {
        @Override
        public PfmLegend createFromParcel(Parcel in) {
            return new PfmLegend(in);
        }

        @Override
        public PfmLegend[] newArray(int size) {
            return new PfmLegend[size];
        }
    };

}
