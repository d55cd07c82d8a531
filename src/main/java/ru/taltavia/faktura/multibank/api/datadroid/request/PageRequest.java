/*
 * Builds paged POST requests for one of two lists, free documents or message history, and turns
 * the reply into a Bundle of parsed items. The private type code chosen by the factory method
 * decides both which JSON array parse reads and which model parser each element goes through. For
 * that reason type and page are written to the parcel along with the base request. Each request
 * carries the page number, a fixed page size of 50 and the currently selected bank id.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Document;
import ru.taltavia.faktura.multibank.model.Message;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class PageRequest extends Request {
    public static final String BUNDLE_PAGE = "page.extra.page";
    private static final String FREE_DOCS_URL = "json/getFreeDocs";

    private static final String MESSAGES_URL = "json/getMessageHistory";

    /**
     * Request kind: 1 for free documents, 2 for message history. Any other value makes parse
     * return an empty list.
     */
    private int type;
    /**
     * Page number echoed back in the result Bundle so the caller can tell which page arrived.
     */
    private int page;

    public static Request getDocs(int page, String filterType) {
        // Example: getDocs(3, null) sends page 3, countForPage 50, the selected bank id, compress
        // true and kind "ALL".
        Request request = new PageRequest(1, page, FREE_DOCS_URL);
        request.appendParameter("compress", true);
        request.appendParameter("kind", filterType == null ? "ALL" : filterType);
        return request;
    }

    public static Request getMessageHistory(int page) {
        return new PageRequest(2, page, MESSAGES_URL);
    }

    private PageRequest(int type, int page, String url) {
        super(url, NetworkConnection.Method.POST);
        appendParameter("page", page);
        appendParameter("countForPage", 50L);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        this.type = type;
        this.page = page;
    }

    @Override
    public Bundle parse(String content) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(content);
        ArrayList<Parcelable> list;
        JSONArray array;
        // Picks the response array by kind. A missing array or an unknown kind falls through to
        // the empty list below.
        switch (type) {
            case 1:
                array = json.optJSONArray("freeDocs");
                break;
            case 2:
                array = json.optJSONArray("messages");
                break;
            default:
                array = null;
                break;
        }
        if (array != null) {
            list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                switch (type) {
                    case 1:
                        // Elements that are not objects, or that the parser rejects, come back
                        // null and are skipped, so the list can be shorter than the array.
                        Document doc = Document.parse(array.optJSONObject(i));
                        if (doc != null) {
                            list.add(doc);
                        }
                        break;
                    case 2:
                        Message message = Message.parse(array.optJSONObject(i));
                        if (message != null) {
                            list.add(message);
                        }
                        break;
                }
            }
        } else {
            list = new ArrayList<>(0);
        }
        Bundle b = new Bundle();
        b.putInt(BUNDLE_PAGE, page);
        b.putParcelableArrayList("saved_bundle_data", list);
        return b;
    }

    private PageRequest(Parcel in) {
        super(in);
        // Reads must follow writeToParcel order: base fields first, then type, then page.
        type = in.readInt();
        page = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(type);
        dest.writeInt(page);
    }

    public static final Parcelable.Creator<PageRequest> CREATOR = new Parcelable.Creator<PageRequest>() {
        @Override
        public PageRequest createFromParcel(Parcel in) {
            return new PageRequest(in);
        }

        @Override
        public PageRequest[] newArray(int size) {
            return new PageRequest[size];
        }
    };
}
