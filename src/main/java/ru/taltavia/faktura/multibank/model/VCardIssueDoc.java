/*
 * Models a document that is an application to issue a virtual card, built on Document. Its list
 * title is computed once in the JSON constructor from the document number and then carried through
 * the parcel. getName always gives the plain title, and there is no product name.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class VCardIssueDoc extends Document {
    private String pageName;

    public static VCardIssueDoc parse(DocKind kind, JSONObject jdoc) {
        // Returns null if either the kind or the JSON is null.
        if (kind == null || jdoc == null)
            return null;

        return new VCardIssueDoc(kind, jdoc);
    }

    private VCardIssueDoc(DocKind kind, JSONObject jdoc) {
        super(kind, jdoc);
        // number comes from the Document part: if it is null or empty the plain title is used,
        // otherwise the detail title with the number. The text is fixed when the object is built,
        // so a later change to the app context's strings does not update it.
        this.pageName = TextUtils.isEmpty(number) ? FakturaApp.getContext().getString(R.string.application_for_issuing_virtual_card) :
                FakturaApp.getContext().getString(R.string.application_for_issuing_virtual_card_detail, number);
    }

    @Override
    public String getProductName() {
        return null;
    }

    @Override
    public String getListName(Context context) {
        return this.pageName;
    }

    @Override
    public String getName(Context context) {
        // Returns null when no context is given.
        return context == null ? null : context.getString(R.string.application_for_issuing_virtual_card);
    }

    /**
     * Reads the Document part first, then pageName, matching writeToParcel.
     */
    private VCardIssueDoc(Parcel in) {
        super(in);
        this.pageName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.pageName);
    }

    public static final Creator<VCardIssueDoc> CREATOR = new Creator<VCardIssueDoc>() {
        @Override
        public VCardIssueDoc createFromParcel(Parcel source) {
            return new VCardIssueDoc(source);
        }

        @Override
        public VCardIssueDoc[] newArray(int size) {
            return new VCardIssueDoc[size];
        }
    };
}
