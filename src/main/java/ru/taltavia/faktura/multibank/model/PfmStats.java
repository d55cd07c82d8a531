package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PFM статистика за период: доли категорий расходов и итоги
 */
public class PfmStats implements Parcelable {

    private ArrayList<PfmLegend> legends = new ArrayList<>();
    private TotalAmount incoming;
    private TotalAmount expenses;

    public static PfmStats parse(JSONObject json) {
        PfmStats stats = new PfmStats();
        if (json == null) return stats;

        JSONArray jLegends = json.optJSONArray("legends");
        int size = jLegends == null ? 0 : jLegends.length();
        for (int i = 0; i < size; i++) {
            PfmLegend legend = PfmLegend.parse(jLegends.optJSONObject(i));
            legend.setXIndex(stats.legends.size());
            stats.legends.add(legend);
        }
        stats.incoming = TotalAmount.parse(json.optJSONObject("incoming"));
        stats.expenses = TotalAmount.parse(json.optJSONObject("expenses"));
        return stats;
    }

    private PfmStats() {
    }

    public ArrayList<PfmLegend> getLegends() {
        return legends;
    }

    public PfmLegend get(int position) {
        return legends.get(position);
    }

    public int size() {
        return legends.size();
    }

    public boolean isEmpty() {
        return legends.isEmpty();
    }

    public boolean showTotals() {
        return incoming != null || expenses != null;
    }

    public TotalAmount getIncoming() {
        return incoming;
    }

    public TotalAmount getExpenses() {
        return expenses;
    }

    private PfmStats(Parcel in) {
        legends = in.createTypedArrayList(PfmLegend.CREATOR);
        incoming = in.readParcelable(TotalAmount.class.getClassLoader());
        expenses = in.readParcelable(TotalAmount.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(legends);
        dest.writeParcelable(incoming, flags);
        dest.writeParcelable(expenses, flags);
    }

    public static final Creator<PfmStats> CREATOR = new Creator<PfmStats>() {
        @Override
        public PfmStats createFromParcel(Parcel in) {
            return new PfmStats(in);
        }

        @Override
        public PfmStats[] newArray(int size) {
            return new PfmStats[size];
        }
    };
}
