/*
 * Fetches the view of a single free document by its id and returns it as one FreeDocView in a
 * Bundle under BUNDLE_FREE_DOC_ANSWER_RESPONSE.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.freedoc.FreeDocView;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetFreeDocView extends Request {
    public static final String URL = "json/getFreeDocView";

    public static final String BUNDLE_FREE_DOC_ANSWER_RESPONSE = "com.ftc.faktura.extra.FreeDocAnswerResponse";

    public static final Parcelable.Creator<GetFreeDocView> CREATOR = new Parcelable.Creator<GetFreeDocView>() {
        @Override
        public GetFreeDocView createFromParcel(Parcel in) {
            return new GetFreeDocView(in);
        }

        @Override
        public GetFreeDocView[] newArray(int size) {
            return new GetFreeDocView[size];
        }
    };

    /**
     * The anyId argument is sent under the parameter name "freeDocId". No bank id is added, unlike
     * the offer and type requests.
     */
    public GetFreeDocView(long anyId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("freeDocId", anyId);
    }

    /**
     * No state is written beyond the base class's, so the parcel constructor only delegates.
     */
    private GetFreeDocView(Parcel p) {
        super(p);
    }

    @Override
    public Bundle parse(String jsonString) throws JSONException, CustomRequestException {
        JSONObject root = ErrorHandler.processErrors(jsonString);

        // The processed root is passed on without a null check. Whatever FreeDocView.parse
        // returns, including null, is what the Bundle carries under the key.
        final FreeDocView freeDocView = FreeDocView.parse(root);
        final Bundle b = new Bundle();
        b.putParcelable(BUNDLE_FREE_DOC_ANSWER_RESPONSE, freeDocView);
        return b;
    }
}
