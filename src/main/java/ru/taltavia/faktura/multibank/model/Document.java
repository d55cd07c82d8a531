/*
 * Abstract base for bank documents that are built from server JSON and passed between Android
 * components as Parcelables. The static parse reads the "kind" string, maps it to a DocKind and
 * hands the JSON to the matching subclass parser; each subclass then calls the protected JSON
 * constructor, which fills the fields every document shares. The parcel constructor and
 * writeToParcel must read and write those shared fields in the same order. Subclasses supply the
 * display names, and the remaining flags and extras default to false or null until a subclass
 * overrides them.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.freedoc.CardLockDoc;
import ru.taltavia.faktura.multibank.model.freedoc.FreeDoc;
import ru.taltavia.faktura.multibank.ui.ColoredText;
import ru.taltavia.faktura.multibank.ui.view.StateView;

public abstract class Document implements Parcelable, StateView.StateChangeable {
    protected DocKind kind;
    protected long id;
    protected boolean fromBank;
    protected String number, date, subject;
    protected State state;

    /**
     * Returns null for null JSON or for a missing or unknown "kind". Paired kinds such as
     * DEPOSIT_OPEN and DEPOSIT_CLOSE share one subclass parser, which receives the kind so it can
     * tell them apart.
     */
    public static Document parse(JSONObject json) {
        if (json != null) {
            DocKind kind = DocKind.getKind(JsonParser.getNullableString(json, "kind"));
            if (kind != null) {
                switch (kind) {
                    case FREE_DOC:
                        return FreeDoc.parse(json);
                    case DEPOSIT_OPEN:
                    case DEPOSIT_CLOSE:
                        return DepositDoc.parse(kind, json);
                    case LOAN_EARLY_REPAY:
                        return LoanEarlyRepaymentDoc.parse(kind, json);
                    case ACCOUNT_OPEN:
                    case ACCOUNT_CLOSE:
                        return AccountDoc.parse(kind, json);
                    case CARD_REISSUE:
                        return CardReissueDoc.parse(kind, json);
                    case VCARD_ISSUE:
                        return VCardIssueDoc.parse(kind, json);
                    case CARD_UNLOCK:
                    case CARD_LOCK:
                        return CardLockDoc.parse(kind, json);
                    default:
                        return null;
                }
            }
        }
        return null;
    }

    public static enum DocKind {
        FREE_DOC, DEPOSIT_OPEN, DEPOSIT_CLOSE, LOAN_EARLY_REPAY, ACCOUNT_OPEN, ACCOUNT_CLOSE, CARD_REISSUE,
        VCARD_ISSUE, CARD_LOCK, CARD_UNLOCK;

        /**
         * The match is exact and case-sensitive against toString, which for this enum is the
         * constant name. For example "CARD_LOCK" gives CARD_LOCK, while "card_lock", an empty
         * string or null gives null.
         */
        public static DocKind getKind(String name){
            if(TextUtils.isEmpty(name)){
                return null;
            }
            for(DocKind kind : values()){
                if(name.equals(kind.toString())){
                    return kind;
                }
            }
            return null;
        }
    }

    /**
     * The JSON must be non-null, because optJSONObject is called on it directly; the static parse
     * checks this before dispatching.
     */
    protected Document(DocKind kind, JSONObject json) {
        this.kind = kind;

        this.id = JsonParser.getNotNullableLong(json, "id");
        this.fromBank = JsonParser.getBoolean(json, "fromBank");
        this.number = JsonParser.getNullableString(json, "number");
        this.date = JsonParser.getNullableString(json, "date");
        this.subject = JsonParser.getNullableString(json, "subject");
        this.state = State.parse(json.optJSONObject("state"));

    }

    public DocKind getKind() {
        return kind;
    }

    public long getId() {
        return id;
    }

    public boolean fromBank() {
        return fromBank;
    }

    public String getNumber() {
        return number;
    }

    public String getDate() {
        return date;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void setState(State state) {
        this.state = state;
    }

    /**
     * The document number serves as the key for the document's image.
     */
    public String getImageId(){
        return this.number;
    }

    public abstract String getName(Context context);

    public abstract String getProductName();

    // название, отображаемое в списке
    public abstract String getListName(Context context);

    /**
     * The base returns null, meaning there is no remaining-days text; subclasses that track a
     * deadline override it.
     */
    public ColoredText getFormattedRemainDays(boolean isList) {
        return null;
    }

    public boolean isUnread() {
        return false;
    }

    public boolean isUrgent() {
        return false;
    }

    public boolean isNotActive() {
        return false;
    }

    /**
     * true если документ имеет изображение, которое можно отобразить в списке
     */
    public boolean hasImageInList(){
        return false;
    }

    /**
     * true если документ имеет вложения, которые можно отобразить в списке
     */
    public boolean hasAttach(){
        return false;
    }

    public FreeDoc getParentDoc() {
        return null;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so adding a field means
     * changing both methods together.
     */
    protected Document(Parcel in) {
        kind = DocKind.getKind(in.readString());
        id = in.readLong();
        // The boolean travels as a byte, where 1 means true.
        fromBank = in.readByte() == 1;
        number = in.readString();
        date = in.readString();
        subject = in.readString();
        state = in.readParcelable(State.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null kind is written as a null string, and getKind turns it back into null on the
        // reading side because it treats an empty value as missing.
        dest.writeString(this.kind == null ? null : this.kind.name());
        dest.writeLong(id);
        dest.writeByte((byte) (fromBank ? 1 : 0));
        dest.writeString(number);
        dest.writeString(date);
        dest.writeString(subject);
        dest.writeParcelable(state, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
