/*
 * Turns a server button description into a button type constant and a string resource id for its
 * title, so the shown text comes from the app's resources rather than the server. parse
 * upper-cases the type and title strings and matches them against known values, falling back to
 * cancel. The Parcelable code copies the two ints.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.StringRes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

/**
 * Describes specific button of warning which should be shown the way corresponding to its type.
 */
public class WarningButton implements Parcelable {

    /**
     * Lets lint check that ints annotated with TypeMode hold one of the two constants below. With
     * source retention it has no effect at runtime.
     */
    @IntDef({TYPE_PROCEED, TYPE_CANCEL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TypeMode {
    }

    public static final int TYPE_PROCEED = 1;
    public static final int TYPE_CANCEL = 2;

    private int type;
    /**
     * Holds an R.string resource id rather than text, so callers must resolve it through Android
     * resources.
     */
    @StringRes
    private int title;

    /**
     * Returns null only for a null object; any other input always produces a button.
     */
    protected static WarningButton parse(JSONObject json) {
        if (json == null) return null;
        WarningButton button = new WarningButton();

        String typeString = JsonParser.getNullableString(json, "type");
        // An empty or missing type falls back to cancel, and so does any value other than PROCEED
        // after upper-casing. For example, "proceed" gives TYPE_PROCEED and "skip" gives
        // TYPE_CANCEL.
        if (TextUtils.isEmpty(typeString)) button.type = TYPE_CANCEL;
        else {
            String type = typeString.toUpperCase();
            switch (type) {
                case "PROCEED":
                    button.type = TYPE_PROCEED;
                    break;
                default:
                    button.type = TYPE_CANCEL;
            }
        }

        String titleString = JsonParser.getNullableString(json, "title");
        // Titles are matched the same way against four known keys, and an empty or unknown title
        // gets the cancel text. For example, "back" maps to the back string and "ok" to the cancel
        // string.
        if (TextUtils.isEmpty(titleString)) button.title = R.string.server_warning_button_title_cancel;
        else {
            String title = titleString.toUpperCase();
            switch (title) {
                case "CONFIRM":
                    button.title = R.string.server_warning_button_title_confirm;
                    break;
                case "REFUSE":
                    button.title = R.string.server_warning_button_title_refuse;
                    break;
                case "BACK":
                    button.title = R.string.server_warning_button_title_back;
                    break;
                case "CONTINUE":
                    button.title = R.string.server_warning_button_title_continue;
                    break;
                default:
                    button.title = R.string.server_warning_button_title_cancel;
            }
        }

        return button;
    }

    public int getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    private WarningButton() {
    }


    public static final Creator<WarningButton> CREATOR = new Creator<WarningButton>() {
        @Override
        public WarningButton createFromParcel(Parcel in) {
            return new WarningButton(in);
        }

        @Override
        public WarningButton[] newArray(int size) {
            return new WarningButton[size];
        }
    };

    private WarningButton(Parcel in) {
        // Reads type and then title, the same order writeToParcel writes them.
        type = in.readInt();
        title = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
