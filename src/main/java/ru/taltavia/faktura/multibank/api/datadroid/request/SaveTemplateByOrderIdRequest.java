package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.CompletedOperation;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Сохраняет проведенную операцию шаблоном с указанным именем.
 */
public class SaveTemplateByOrderIdRequest extends Request {
    public static final String URL = "json/saveTemplateByOrderId";
    private static final String TEMPLATE_NAME = "templateName";

    public SaveTemplateByOrderIdRequest(long orderId, String templateName) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("orderId", orderId);
        appendParameter(TEMPLATE_NAME, templateName);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        String templateName = getParameterValue(TEMPLATE_NAME);
        CompletedOperation operation = new CompletedOperation(ErrorHandler.processErrors(response),
                true, false, templateName, null);
        PayRequest.verifyEventCode(ErrorHandler.OK, true, templateName, null, null);
        Bundle bundle = new Bundle();
        bundle.putParcelable(PayRequest.OPERATION_INFO, operation);
        return bundle;
    }

    private SaveTemplateByOrderIdRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SaveTemplateByOrderIdRequest> CREATOR = new Parcelable.Creator<SaveTemplateByOrderIdRequest>() {
        @Override
        public SaveTemplateByOrderIdRequest createFromParcel(Parcel in) {
            return new SaveTemplateByOrderIdRequest(in);
        }

        @Override
        public SaveTemplateByOrderIdRequest[] newArray(int size) {
            return new SaveTemplateByOrderIdRequest[size];
        }
    };
}
