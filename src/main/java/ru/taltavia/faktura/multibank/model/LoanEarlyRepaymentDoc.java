/*
 * Wraps an early-repayment document, adding the loan's name and whether the repayment is full or
 * partial to the common Document fields. parse and the Parcel constructor first fill the base part
 * through super, then the two extra fields. The repayment type then decides which title strings
 * getListName and getName return.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class LoanEarlyRepaymentDoc extends Document {
    public static final Parcelable.Creator<LoanEarlyRepaymentDoc> CREATOR = new Parcelable.Creator<LoanEarlyRepaymentDoc>() {

        @Override
        public LoanEarlyRepaymentDoc createFromParcel(Parcel in) {
            return new LoanEarlyRepaymentDoc(in);
        }

        @Override
        public LoanEarlyRepaymentDoc[] newArray(int size) {
            return new LoanEarlyRepaymentDoc[size];
        }
    };

    private String loanName;
    private LoanEarlyRepaymentType loanEarlyRepaymentType;


    public static LoanEarlyRepaymentDoc parse(Document.DocKind docKind, JSONObject docObj) {
        // If either argument is null, this returns null instead of a document.
        if (docKind == null || docObj == null) {
            return null;
        }
        return new LoanEarlyRepaymentDoc(docKind, docObj);
    }

    private LoanEarlyRepaymentDoc(Document.DocKind docKind, JSONObject docObj) {
        super(docKind, docObj);
        loanName = JsonParser.getNullableString(docObj, "loanName");
        // An empty, unknown or differently cased type string maps to null, which later selects the
        // generic repayment titles.
        loanEarlyRepaymentType = LoanEarlyRepaymentType.getType(
                JsonParser.getNullableString(docObj, "loanEarlyRepaymentType"));
    }

    @Override
    public String getListName(Context context) {
        // FULL and PARTIAL each pick their own detail title, and any other value picks the generic
        // one. The format receives the loan name in double quotes, or an empty string if there is
        // none, followed by the number field.
        int loanEarlyRepaymentTypeStringId = (loanEarlyRepaymentType == LoanEarlyRepaymentType.FULL) ?
                R.string.full_repayment_title_detail :
                (loanEarlyRepaymentType == LoanEarlyRepaymentType.PARTIAL) ?
                        R.string.partial_repayment_title_detail :
                        R.string.any_repayment_title_detail;
        return (context == null) ? null : context.getString(loanEarlyRepaymentTypeStringId, (TextUtils.isEmpty(loanName) ? "" : "\"" + loanName + "\""), number);
    }

    @Override
    public String getName(Context context) {
        int loanEarlyRepaymentTypeStringId = loanEarlyRepaymentType == LoanEarlyRepaymentType.FULL ?
                R.string.full_repayment_title : loanEarlyRepaymentType == LoanEarlyRepaymentType.PARTIAL ?
                R.string.partial_repayment_title : R.string.any_repayment_title;
        return (context == null) ? null : context.getString(loanEarlyRepaymentTypeStringId);
    }


    @Override
    public String getProductName() {
        return loanName;
    }

    private LoanEarlyRepaymentDoc(Parcel src) {
        super(src);
        loanName = src.readString();
        // Reads the enum back through getType, so a null written for a missing type comes back as
        // null.
        loanEarlyRepaymentType = LoanEarlyRepaymentType.getType(src.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(loanName);
        // Stored by constant name, which getType matches because the enum keeps the default
        // toString.
        dest.writeString(loanEarlyRepaymentType == null ? null : loanEarlyRepaymentType.name());
    }

    private enum LoanEarlyRepaymentType {
        FULL,
        PARTIAL;

        public static LoanEarlyRepaymentType getType(String name) {
            if (TextUtils.isEmpty(name)) {
                return null;
            }
            for (LoanEarlyRepaymentType e : LoanEarlyRepaymentType.values()) {
                if (name.equals(e.toString())) {
                    return e;
                }
            }
            return null;
        }
    }
}
