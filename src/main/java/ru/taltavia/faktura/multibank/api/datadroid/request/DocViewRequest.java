/*
 * Fetches the view of one document, choosing both the endpoint and the response model from its
 * Document.DocKind. requestDoc maps the kind to a URL and stores the kind on the request. parse
 * later switches on that same stored kind to pick the model class. Because the request can travel
 * through a Parcel, the kind is written after the base fields and read back in the same order, so
 * parse still knows which model to build after the object is rebuilt.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.AbstractDocView;
import ru.taltavia.faktura.multibank.model.AccountCloseDocView;
import ru.taltavia.faktura.multibank.model.AccountOpenDocView;
import ru.taltavia.faktura.multibank.model.CardLockDocView;
import ru.taltavia.faktura.multibank.model.CardReissueDocView;
import ru.taltavia.faktura.multibank.model.DepositCloseDocView;
import ru.taltavia.faktura.multibank.model.DepositOpenDocView;
import ru.taltavia.faktura.multibank.model.Document;
import ru.taltavia.faktura.multibank.model.LoanEarlyRepaymentDocView;
import ru.taltavia.faktura.multibank.model.VCardIssueDocView;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class DocViewRequest extends Request {
    private static final String DEPOSIT_OPEN_DOC_URL = "json/getDepositOpenDocView";
    private static final String DEPOSIT_CLOSE_DOC_URL = "json/getDepositCloseDocView";
    private static final String LOAN_EARLY_REPAY_DOC_URL = "json/getLoanEarlyRepaymentDocView";
    private static final String ACCOUNT_OPEN_DOC_URL = "json/getAccountOpenDocView";
    private static final String ACCOUNT_CLOSE_DOC_URL = "json/getAccountCloseDocView";
    private static final String CARD_REISSUE_DOC_URL = "json/getCardReissueDocView";
    private static final String VCARD_ISSUE_DOC_URL = "json/getVCardIssueDocView";
    private static final String CARD_LOCK_DOC_URL = "json/getCardLockDocView";
    private static final String CARD_UNLOCK_DOC_URL = "json/getCardUnlockDocView";

    /**
     * Returns null instead of a request when kind is null or has no case in the switch, so callers
     * must check the result before using it.
     */
    public static DocViewRequest requestDoc(Document.DocKind kind, long docId) {
        String url = null;
        if (kind != null) {
            switch (kind) {
                case DEPOSIT_OPEN: {
                    url = DEPOSIT_OPEN_DOC_URL;
                    break;
                }
                case DEPOSIT_CLOSE: {
                    url = DEPOSIT_CLOSE_DOC_URL;
                    break;
                }
                case LOAN_EARLY_REPAY: {
                    url = LOAN_EARLY_REPAY_DOC_URL;
                    break;
                }
                case ACCOUNT_OPEN: {
                    url = ACCOUNT_OPEN_DOC_URL;
                    break;
                }
                case ACCOUNT_CLOSE: {
                    url = ACCOUNT_CLOSE_DOC_URL;
                    break;
                }
                case CARD_REISSUE: {
                    url = CARD_REISSUE_DOC_URL;
                    break;
                }
                case VCARD_ISSUE: {
                    url = VCARD_ISSUE_DOC_URL;
                    break;
                }
                case CARD_LOCK: {
                    url = CARD_LOCK_DOC_URL;
                    break;
                }
                // CARD_LOCK and CARD_UNLOCK use different endpoints, but in parse they share one
                // response model, CardLockDocView.
                case CARD_UNLOCK: {
                    url = CARD_UNLOCK_DOC_URL;
                    break;
                }
            }
        }
        // The kind travels with the request because parse picks the model from it and not from the
        // URL.
        return url == null ? null : new DocViewRequest(url, docId, kind);
    }

    public static final Parcelable.Creator<DocViewRequest> CREATOR
            = new Parcelable.Creator<DocViewRequest>() {
        @Override
        public DocViewRequest createFromParcel(Parcel in) {
            return new DocViewRequest(in);
        }

        @Override
        public DocViewRequest[] newArray(int size) {
            return new DocViewRequest[size];
        }
    };

    /**
     * The document id is sent as "docId". The kind is not sent and is only kept for parse.
     */
    private DocViewRequest(String url, long docId, Document.DocKind kind) {
        super(url, NetworkConnection.Method.POST);
        appendParameter("docId", docId);
        this.kind = kind;
    }

    /**
     * Set only by the two private constructors, this field is the single link between the chosen
     * endpoint and the model that parse builds.
     */
    private Document.DocKind kind;

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject jsonResponse = ErrorHandler.processErrors(response);
        AbstractDocView docView = null;
        // With a null kind, or a kind that has no case here, docView stays null and the Bundle
        // carries null under "saved_bundle_data".
        if (kind != null) {
            switch (kind) {
                case DEPOSIT_OPEN: {
                    docView = DepositOpenDocView.parse(jsonResponse);
                    break;
                }
                case DEPOSIT_CLOSE: {
                    docView = DepositCloseDocView.parse(jsonResponse);
                    break;
                }
                case LOAN_EARLY_REPAY: {
                    docView = LoanEarlyRepaymentDocView.parse(jsonResponse);
                    break;
                }
                case ACCOUNT_OPEN: {
                    docView = AccountOpenDocView.parse(jsonResponse);
                    break;
                }
                case ACCOUNT_CLOSE: {
                    docView = AccountCloseDocView.parse(jsonResponse);
                    break;
                }
                case CARD_REISSUE: {
                    docView = CardReissueDocView.parse(jsonResponse);
                    break;
                }
                case VCARD_ISSUE: {
                    docView = VCardIssueDocView.parse(jsonResponse);
                    break;
                }
                case CARD_LOCK:
                case CARD_UNLOCK: {
                    docView = CardLockDocView.parse(jsonResponse);
                    break;
                }
            }
        }
        final Bundle bundle = new Bundle();
        // The key is the fixed string "saved_bundle_data" rather than the URL, so one key serves
        // every document kind.
        bundle.putParcelable("saved_bundle_data", docView);
        return bundle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(kind == null ? null : kind.name());
    }

    private DocViewRequest(Parcel in) {
        super(in);
        // Document.DocKind.getKind turns the stored name back into the enum value that parse
        // switches on.
        kind = Document.DocKind.getKind(in.readString());
    }

}
