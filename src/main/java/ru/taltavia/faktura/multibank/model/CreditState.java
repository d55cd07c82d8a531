/*
 * Holds one credit application status parsed from a JSON object and passes it between Android
 * components as a Parcelable. Both parse and the Parcel constructor send the raw code string
 * through ApplicationStateCode.getStatus. The parcel stores the enum name, so reading it back
 * gives the same constant. Field order in writeToParcel and the Parcel constructor must stay
 * identical.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class CreditState implements Parcelable {

    private String name;
    private String date;
    private String comment;
    private ApplicationStateCode code;

    /**
     * Returns null for a null object. Otherwise each field is read from the key of the same name,
     * and the code is matched without regard to case: "doc_sign" becomes "DOC_SIGN", which gives
     * DOC_SIGN. An unknown code leaves code null.
     */
    public static CreditState parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        } else {
            CreditState state = new CreditState();
            state.name = JsonParser.getNullableString(jsonObject, "name");
            state.date = JsonParser.getNullableString(jsonObject, "date");
            state.comment = JsonParser.getNullableString(jsonObject, "comment");
            state.code = ApplicationStateCode.getStatus(JsonParser.getNullableString(jsonObject, "code"));
            return state;
        }
    }

    private CreditState() {
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getComment() {
        return comment;
    }

    public ApplicationStateCode getCode() {
        return code;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    protected CreditState(Parcel in) {
        name = in.readString();
        date = in.readString();
        comment = in.readString();
        code = ApplicationStateCode.getStatus(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(date);
        dest.writeString(comment);
        // A null code is written as a null string, and getStatus maps that back to null on the
        // read side.
        dest.writeString(code == null ? null : code.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CreditState> CREATOR = new Creator<CreditState>() {
        @Override
        public CreditState createFromParcel(Parcel in) {
            return new CreditState(in);
        }

        @Override
        public CreditState[] newArray(int size) {
            return new CreditState[size];
        }
    };

    /**
     * Each status carries a drawable resource id and a color resource id used for display.
     */
    public enum ApplicationStateCode {
        SUCCESSES(R.drawable.ic_status_success_detail, R.color.credit_color),
        FAILED(R.drawable.ic_status_return_detail, R.color.debit_color),
        DOC_SIGN(R.drawable.ic_chat_ordering, R.color.credit_color),
        PROCESSED(R.drawable.ic_status_processing_detail, R.color.positive_sum);

        private int res;
        private int color;

        ApplicationStateCode(int res,int color) {
            this.res = res;
            this.color = color;
        }

        public int getRes() {
            return res;
        }

        public int getColor() { return color; }

        /**
         * Uppercases the value and compares it with each constant's name. An empty, null or
         * unmatched value gives null.
         */
        public static ApplicationStateCode getStatus(String value){
            if(TextUtils.isEmpty(value)){
                return null;
            }
            for(ApplicationStateCode code : values()){
                if(value.toUpperCase().equals(code.toString())){
                    return code;
                }
            }
            return null;
        }

    }
}
