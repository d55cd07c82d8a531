/*
 * Builds a parcelable bundle of PFM operations plus expense and incoming totals from a JSON
 * object, and carries it between Android components. The static parse method rejects a null
 * object. The JSON constructor fills the operation list, and fills the two total lists only for a
 * week request. Parceling writes the three lists in a fixed order that the Parcel constructor
 * reads back.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PfmOperationsList implements Parcelable {
    public static final Creator<PfmOperationsList> CREATOR = new Creator<PfmOperationsList>() {
        @Override
        public PfmOperationsList createFromParcel(Parcel in) {
            return new PfmOperationsList(in);
        }

        @Override
        public PfmOperationsList[] newArray(int size) {
            return new PfmOperationsList[size];
        }
    };
    private ArrayList<PfmOperation> pfmOperations;
    private ArrayList<TotalAmount> expenses;
    private ArrayList<TotalAmount> incoming;

    /**
     * Each parsed operation goes, with dataKey, through OperationsByDate.addOperation, which
     * decides how it enters the list. A missing "operations" array gives an empty list.
     */
    private PfmOperationsList(JSONObject json, String dataKey, boolean forWeek) {
        JSONArray jsonPfmOperationsList = json.optJSONArray("operations");

        int pfmOperationsSize = jsonPfmOperationsList == null ? 0 : jsonPfmOperationsList.length();
        pfmOperations = new ArrayList<>(pfmOperationsSize);
        if (pfmOperationsSize > 0) {
            for (int i = 0; i < pfmOperationsSize; ++i) {
                OperationsByDate.addOperation(pfmOperations,
                        PfmOperation.parse(jsonPfmOperationsList.optJSONObject(i)),
                        dataKey);
            }
        }

        // When forWeek is false, expenses and incoming stay null, so their getters return null.
        if (!forWeek) return;

        JSONArray jsonTotalAmountList = json.optJSONArray("expenses");
        int totalAmountSize = jsonTotalAmountList == null ? 0 : jsonTotalAmountList.length();
        expenses = new ArrayList<>(totalAmountSize);
        if (totalAmountSize > 0) {
            for (int i = 0; i < totalAmountSize; ++i) {
                TotalAmount amount = TotalAmount.parse(jsonTotalAmountList.optJSONObject(i));
                // Entries that TotalAmount.parse returns as null are dropped, so three JSON
                // entries with one unparsable give a list of two.
                if (amount != null) expenses.add(amount);
            }
        }

        jsonTotalAmountList = json.optJSONArray("incoming");
        totalAmountSize = jsonTotalAmountList == null ? 0 : jsonTotalAmountList.length();
        incoming = new ArrayList<>(totalAmountSize);
        if (totalAmountSize > 0) {
            for (int i = 0; i < totalAmountSize; ++i) {
                TotalAmount amount = TotalAmount.parse(jsonTotalAmountList.optJSONObject(i));
                if (amount != null) incoming.add(amount);
            }
        }
    }

    /**
     * Reads in the same order writeToParcel writes; a null list written by writeTypedList comes
     * back null here.
     */
    private PfmOperationsList(Parcel in) {
        pfmOperations = in.createTypedArrayList(PfmOperation.CREATOR);
        expenses = in.createTypedArrayList(TotalAmount.CREATOR);
        incoming = in.createTypedArrayList(TotalAmount.CREATOR);
    }

    /**
     * A null object yields null, not an empty instance.
     */
    public static PfmOperationsList parse(JSONObject json, String dataKey, boolean forWeek) {
        if (json == null) return null;
        return new PfmOperationsList(json, dataKey, forWeek);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(pfmOperations);
        dest.writeTypedList(expenses);
        dest.writeTypedList(incoming);
    }

    /**
     * A null list counts as empty.
     */
    public boolean isPfmOperationsEmpty() {
        return pfmOperations == null || pfmOperations.isEmpty();
    }

    /**
     * Hands out the internal list itself, so caller changes affect this object.
     */
    public ArrayList<PfmOperation> getPfmOperations() {
        return pfmOperations;
    }

    public ArrayList<TotalAmount> getExpenses() {
        return expenses;
    }

    public ArrayList<TotalAmount> getIncoming() {
        return incoming;
    }
}
