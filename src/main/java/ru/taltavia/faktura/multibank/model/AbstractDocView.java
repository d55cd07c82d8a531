/*
 * Base for parcelable document views that hold the owning bank's id and a list of document states,
 * built either from a server JSON object or from a Parcel. Subclasses pass the JSON or Parcel up
 * to these constructors. The Parcel constructor reads bankId and then states, in the order
 * writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public abstract class AbstractDocView implements Parcelable {
    
    protected long bankId;
    /**
     * Stays null when the JSON has no "states" array or the array is empty; entries that
     * State.parse returns as null are skipped.
     */
    private ArrayList<State> states;


    AbstractDocView(Parcel in) {
        bankId = in.readLong();
        states = in.createTypedArrayList(State.CREATOR);
    }

    AbstractDocView(JSONObject obj) throws JSONException {
        bankId = JsonParser.getNotNullableLong(obj, "bankId");
        JSONArray statesAr = obj.optJSONArray("states");
        int statesCount = statesAr == null ? 0 : statesAr.length();
        if (statesCount > 0) {
            states = new ArrayList<>(statesCount);
            for (int i = 0; i < statesCount; i++) {
                JSONObject statesObj = statesAr.optJSONObject(i);
                State state = State.parse(statesObj);
                if (state != null) states.add(state);
            }
        }
    }

    AbstractDocView() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(bankId);
        dest.writeTypedList(states);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getBankId() {
        return bankId;
    }
    public ArrayList<State> getStates() {
        return states;
    }
}
