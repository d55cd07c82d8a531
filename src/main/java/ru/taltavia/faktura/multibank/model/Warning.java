/*
 * Carries a server warning to show the user: its message, the buttons to offer and named string
 * parameters. parse reads the JSON object, builds each button through WarningButton.parse and each
 * parameter from a name/value pair, and returns null for a null object. The Parcel constructor and
 * writeToParcel pass the same data between components. The map is written as a count followed by
 * key and value strings.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Information about warning which should be shown for user.
 */
public class Warning implements Parcelable {

    private String message;
    /**
     * Both collections are created empty at construction, so parse and the Parcel constructor fill
     * them in place and the getters never return null.
     */
    private List<WarningButton> buttons = new ArrayList<>();
    private Map<String, String> params = new ArrayMap<>();

    public static Warning parse(JSONObject json) throws JSONException {
        if (json == null) return null;
        Warning warning = new Warning();
        warning.message = JsonParser.getNullableString(json, "message");

        List<WarningButton> buttons = warning.buttons;
        JSONArray jsonArray = json.optJSONArray("buttons");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // optJSONObject yields null for an element that is not an object,
                // WarningButton.parse then returns null, and the element is dropped.
                WarningButton button = WarningButton.parse(jsonArray.optJSONObject(i));
                if (button != null) buttons.add(button);
            }
        }

        Map<String, String> params = warning.getParams();
        JSONArray jsonParamArray = json.optJSONArray("params");
        if (jsonParamArray != null) {
            for (int i = 0; i < jsonParamArray.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, so one such
                // parameter fails the whole parse, whereas the button loop just skips bad
                // elements.
                JSONObject jsonParam = jsonParamArray.getJSONObject(i);
                String key = JsonParser.getNullableString(jsonParam, "name");
                // Entries with a missing or empty name are skipped. A repeated name keeps the last
                // value, and the stored value may be null.
                if (!TextUtils.isEmpty(key)) {
                    params.put(key, JsonParser.getNullableString(jsonParam, "value"));
                }
            }
        }

        return warning;
    }

    public String getMessage() {
        return message;
    }

    public List<WarningButton> getButtons() {
        return buttons;
    }

    public Map<String, String> getParams() {
        return params;
    }

    private Warning() {
    }

    public static final Creator<Warning> CREATOR = new Creator<Warning>() {
        @Override
        public Warning createFromParcel(Parcel in) {
            return new Warning(in);
        }

        @Override
        public Warning[] newArray(int size) {
            return new Warning[size];
        }
    };

    private Warning(Parcel in) {
        message = in.readString();
        // readTypedList fills an existing list, here the one created by the field initializer.
        in.readTypedList(buttons, WarningButton.CREATOR);
        int paramSize = in.readInt();
        for (int i = 0; i < paramSize; i++) {
            params.put(in.readString(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeTypedList(buttons);
        // The map is written as its size followed by key/value string pairs; the Parcel
        // constructor reads that many pairs back in the same order.
        dest.writeInt(params.size());
        for (String key : params.keySet()) {
            dest.writeString(key);
            dest.writeString(params.get(key));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
