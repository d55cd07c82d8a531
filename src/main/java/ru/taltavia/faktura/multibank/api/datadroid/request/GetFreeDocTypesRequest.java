/*
 * Requests the document types for the selected bank, optionally narrowed by a type id. The types
 * come back grouped, one group per entry of the "filials" array, each parsed into a
 * FreeDocTypeGroupByFilial. parse walks that array, keeps every group that does not parse to null,
 * and stores the list in a Bundle under BUNDLE_FREE_DOC_TYPES_RESPONSE.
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
import ru.taltavia.faktura.multibank.model.freedoc.FreeDocTypeGroupByFilial;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Запрос типов платежей(свободных шаблонов) банка.
 */
public class GetFreeDocTypesRequest extends Request {
    public static final String URL = "json/getNewFreeDocTypes";

    public static final String BUNDLE_FREE_DOC_TYPES_RESPONSE = "com.ftc.faktura.extra.freeDocTypes";

    public static final Parcelable.Creator<GetFreeDocTypesRequest> CREATOR = new Parcelable.Creator<GetFreeDocTypesRequest>() {
        @Override
        public GetFreeDocTypesRequest createFromParcel(Parcel in) {
            return new GetFreeDocTypesRequest(in);
        }

        @Override
        public GetFreeDocTypesRequest[] newArray(int size) {
            return new GetFreeDocTypesRequest[size];
        }
    };

    /**
     * freeDocTypeId is a boxed Long, so callers can pass null, and it is appended as given. The
     * bank id comes from the current selection at construction time.
     */
    public GetFreeDocTypesRequest(Long freeDocTypeId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("freeDocTypeId", freeDocTypeId);
    }

    /**
     * Parcel restoration relies on the base class alone, because this type adds no fields to write
     * or read.
     */
    private GetFreeDocTypesRequest(Parcel in) {
        super(in);
    }

    @Override
    public Bundle parse(String jsonString) throws JSONException, CustomRequestException {
        final JSONObject root = ErrorHandler.processErrors(jsonString);
        // A null root or a missing "filials" array gives length 0 and an empty, non-null list.
        JSONArray filialsArray = root == null ? null : root.optJSONArray("filials");
        final int length = filialsArray == null ? 0 : filialsArray.length();
        final ArrayList<FreeDocTypeGroupByFilial> groups = new ArrayList<>(length);
        JSONObject groupObject;
        if (length > 0) {
            FreeDocTypeGroupByFilial group;
            for (int i = 0; i < length; i++) {
                groupObject = filialsArray.optJSONObject(i);
                // Entries that are not JSON objects reach parse as null from optJSONObject. Any
                // null result is dropped, so the list can be shorter than the array; for example,
                // four entries with one unparseable entry give three groups.
                group = FreeDocTypeGroupByFilial.parse(groupObject);
                if (group != null) {
                    groups.add(group);
                }
            }
        }
        final Bundle b = new Bundle();
        b.putParcelableArrayList(BUNDLE_FREE_DOC_TYPES_RESPONSE, groups);
        return b;
    }

}
