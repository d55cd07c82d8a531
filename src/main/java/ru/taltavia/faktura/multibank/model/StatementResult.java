/*
 * Collects an account statement from a JSON object: two lists of totals, for expenses and
 * incoming, plus a list of operations and a list of holds. parse fills each list in turn. Every
 * operation and hold goes through OperationsByDate.addOperation rather than being added directly.
 * The result is carried between components as a Parcelable whose four lists are written and read
 * in the same order.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatementResult implements Parcelable {

    private ArrayList<TotalAmount> expenses;
    private ArrayList<TotalAmount> incoming;
    /**
     * These two lists start empty and are filled in place, both by parse and by the Parcel
     * constructor.
     */
    private List<Operation> operations = new ArrayList<>();
    private List<Operation> holds = new ArrayList<>();

    public static StatementResult parse(JSONObject json) throws JSONException {
        StatementResult result = new StatementResult();
        // A null object gives a result with empty operation and hold lists but null expense and
        // incoming lists.
        if (json == null) return result;

        int expensesCount;
        {
            JSONArray expenses = json.optJSONArray("expenses");

            expensesCount = expenses == null ? 0 : expenses.length();
            result.expenses = new ArrayList<>(expensesCount);

            if (expensesCount > 0) {
                for (int i = 0; i < expensesCount; i++) {
                    // Entries for which TotalAmount.parse returns null are skipped, so the list
                    // can be shorter than the JSON array.
                    TotalAmount totalAmount = TotalAmount.parse(expenses.optJSONObject(i));
                    if (totalAmount != null) {
                        result.expenses.add(totalAmount);
                    }
                }
            }
        }

        {
            JSONArray incoming = json.optJSONArray("incoming");

            int incomingCount = incoming == null ? 0 : incoming.length();
            result.incoming = new ArrayList<>(incomingCount);

            if (incomingCount > 0) {
                for (int i = 0; i < incomingCount; i++) {
                    TotalAmount totalAmount = TotalAmount.parse(incoming.optJSONObject(i));
                    if (totalAmount != null) {
                        result.incoming.add(totalAmount);
                    }
                }
            }
        }

        {
            // Works on the result's own list, so operations added here are visible through
            // getOperations.
            List<Operation> operations = result.getOperations();
            JSONArray jsonOperations = json.optJSONArray("operations");
            if (jsonOperations != null) {
                for (int i = 0; i < jsonOperations.length(); i++) {
                    // Each parsed operation is handed to OperationsByDate.addOperation with null
                    // as the third argument, which decides how it enters the list.
                    OperationsByDate.addOperation(operations, Operation.parse(jsonOperations.optJSONObject(i)), null);
                }
            }
        }

        {
            // Holds are handled like operations, in the result's own holds list.
            List<Operation> holds = result.getHolds();
            JSONArray jsonHolds = json.optJSONArray("holds");
            if (jsonHolds != null) {
                for (int i = 0; i < jsonHolds.length(); i++) {
                    OperationsByDate.addOperation(holds, Operation.parse(jsonHolds.optJSONObject(i)), null);
                }
            }
        }

        return result;
    }

    private StatementResult() {
    }

    private StatementResult(Parcel in) {
        // The read order must match writeToParcel: expenses, incoming, operations, then holds.
        expenses = in.createTypedArrayList(TotalAmount.CREATOR);
        incoming = in.createTypedArrayList(TotalAmount.CREATOR);
        in.readTypedList(operations, Operation.CREATOR);
        in.readTypedList(holds, Operation.CREATOR);
    }

    public boolean isEmpty() {
        // Only operations and holds count, so a statement that has totals but no operations or
        // holds is still reported empty.
        return (holds == null || holds.isEmpty()) && (operations == null || operations.isEmpty());
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public ArrayList<TotalAmount> getExpenses() {
        return expenses;
    }

    public ArrayList<TotalAmount> getIncoming() {
        return incoming;
    }

    public List<Operation> getHolds() {
        return holds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the order the Parcel constructor reads them back.
        dest.writeTypedList(expenses);
        dest.writeTypedList(incoming);
        dest.writeTypedList(operations);
        dest.writeTypedList(holds);
    }

    public static final Creator<StatementResult> CREATOR = new Creator<StatementResult>() {
        @Override
        public StatementResult createFromParcel(Parcel in) {
            return new StatementResult(in);
        }

        @Override
        public StatementResult[] newArray(int size) {
            return new StatementResult[size];
        }
    };
}
