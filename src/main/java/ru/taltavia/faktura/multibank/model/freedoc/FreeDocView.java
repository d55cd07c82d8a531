/*
 * Holds the rendered view of a free document: its HTML, the attached file names and its list of
 * states, parsed from one JSON object and passed between components as a Parcelable. parse fills
 * each part only when it is present. writeToParcel and the parcel constructor keep the order html,
 * file names, states.
 */
package ru.taltavia.faktura.multibank.model.freedoc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.State;

public class FreeDocView implements Parcelable {

    private String htmlView;

    private List<String> fileNames;

    private ArrayList<State> states;

    /**
     * json must not be null, since optJSONObject is called on it directly. Each list stays null
     * when its array is missing or empty. A list is empty but not null when every element is
     * filtered out.
     */
    public static FreeDocView parse(JSONObject json) {
        FreeDocView view = new FreeDocView();
        JSONObject viewObj = json.optJSONObject("view");
        if (viewObj != null) {
            view.htmlView = JsonParser.getNullableString(viewObj, "html");
        }
        JSONArray fileNamesArr = json.optJSONArray("fileNames");
        int size = fileNamesArr == null ? 0 : fileNamesArr.length();
        if (size > 0) {
            view.fileNames = new ArrayList<String>(size);
            for (int i = 0; i < size; i++) {
                // Empty names are skipped, so ["a.pdf", ""] yields a single entry.
                String fileName = fileNamesArr.optString(i);
                if (fileName != null && !fileName.isEmpty()) {
                    view.fileNames.add(fileName);
                }
            }
        }
        JSONArray statesArr = json.optJSONArray("states");
        size = statesArr == null ? 0 : statesArr.length();
        if (size > 0) {
            view.states = new ArrayList<State>(size);
            for (int i = 0; i < size; i++) {
                // Elements for which State.parse returns null are skipped rather than stored.
                State state = State.parse(statesArr.optJSONObject(i));
                if (state != null) {
                    view.states.add(state);
                }
            }
        }
        return view;
    }

    private FreeDocView() {
        super();
    }


    private FreeDocView(Parcel in) {
        // createStringArrayList and createTypedArrayList return null when a null list was written,
        // so lists that parse left null are still null after the round trip.
        htmlView = in.readString();
        fileNames = in.createStringArrayList();
        states = in.createTypedArrayList(State.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(htmlView);
        dest.writeStringList(fileNames);
        dest.writeTypedList(states);
    }

    public List<String> getFileNames() {
        return fileNames;
    }

    public String getHtmlView() {
        return htmlView;
    }

    public ArrayList<State> getStates() {
        return states;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FreeDocView> CREATOR = new Creator<FreeDocView>() {
        @Override
        public FreeDocView createFromParcel(Parcel in) {
            return new FreeDocView(in);
        }

        @Override
        public FreeDocView[] newArray(int size) {
            return new FreeDocView[size];
        }
    };

}
