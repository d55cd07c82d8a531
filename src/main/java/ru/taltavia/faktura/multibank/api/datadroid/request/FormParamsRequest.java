/*
 * Builds a POST request to the form-parameters endpoint and turns its JSON answer into a
 * FormParams model. The public constructor sends the order type, operation id, template id,
 * optional context type and the selected bank. fromService reuses that constructor with no enum
 * type, then adds the form type as a plain string along with a service id. parse sends the
 * response through ErrorHandler and wraps the resulting model in a Bundle.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.ContextType;
import ru.taltavia.faktura.multibank.model.FormParams;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class FormParamsRequest extends Request {

    private static final String URL = "json/formParams";

    public FormParamsRequest(Order.Type orderType, long pfmOperationId, String templateId,
                             ContextType contextType) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("orderFormType", orderType != null ? orderType.name() : null);
        // A zero id is treated as no operation and sent as null. Any other value is sent as its
        // decimal text, so 42 becomes "42".
        appendParameter("pfmOperationId", pfmOperationId != 0 ? "" + pfmOperationId : null);
        appendParameter("templateId", templateId);
        // Unlike the other arguments, a null context type adds no parameter at all rather than a
        // null value.
        if (contextType != null) {
            appendParameter("contextType", contextType.name());
        }
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    public static FormParamsRequest fromService(long pfmOperationId, String templateId, String orderFormType,
                                                String serviceId) {
        // The constructor gets a null order type, so it has already appended null for
        // orderFormType. The caller's string form is appended right after.
        FormParamsRequest request = new FormParamsRequest(null, pfmOperationId, templateId, null);
        request.appendParameter("orderFormType", orderFormType);
        request.appendParameter("serviceId", serviceId);
        return request;
    }

    @Override
    public Bundle parse(String data) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(data);
        FormParams formParams = FormParams.parse(json);
        Bundle bundle = new Bundle();
        // Callers read the model back under this "saved_bundle_data" key.
        bundle.putParcelable("saved_bundle_data", formParams);
        return bundle;
    }

    /**
     * The class keeps no fields of its own, so restoring it needs only the base request state.
     */
    private FormParamsRequest(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<FormParamsRequest> CREATOR =
            new Parcelable.Creator<FormParamsRequest>() {
                public FormParamsRequest createFromParcel(Parcel in) {
                    return new FormParamsRequest(in);
                }

                public FormParamsRequest[] newArray(int size) {
                    return new FormParamsRequest[size];
                }
            };
}
