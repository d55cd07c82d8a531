/*
 * Builds and parses a POST to the card-to-card transfer endpoint. The constructor puts the
 * transfer fields, the 3-D Secure values and the cross-service list into one JSON body, and sends
 * "sure" as a separate request parameter. setParams and setCommissionType then add template and
 * commission flags to that same body. verifyCode and parse read the flags back from the body, so
 * setParams has to run before either of them for template-only or change-only behaviour to take
 * effect. When a flag is absent, both methods treat it as false.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.CommissionInfo;
import ru.taltavia.faktura.multibank.model.CompletedOperation;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Parameter;

public class B2pCardToCardTransferRequest extends JsonRequest implements IPayRequest {
    /**
     * Relative endpoint. verifyCode and parse only act when getUrl() contains this string.
     */
    private static final String OTHER_BANK_URL = "json/b2pCardToCardTransfer";

    /***
     * Конструктор для перевода на счет другого банка
     * @param cardFrom номер карты списаия
     * @param numberTo номер счета зачисления
     * @param amount сумма
     * @param payeeSurname фамилия получателя
     * @param templateId - идетификатор шаблона
     * @param pfmCategory - идентификатор категории ПФМ
     * @param threeDSCompInd - 3DSCompInd (значение Y или N)
     * @param threeDSServerTransID - threeDSServerTransID (data-ds-trans-id из ответа contract/list/)
     * @param threeDSThreeDSMethodURL - 3DSThreeDSMethodURL (data-method-url из ответа contract/list/)
     * @param sure - передается параметром запроса "sure"
     * @param crossServices - список перекрестных сервисов
     */
    public B2pCardToCardTransferRequest(String cardFrom, String numberTo, String amount,
                                        String payeeSurname, String templateId, String pfmCategory,
                                        String threeDSCompInd, String threeDSServerTransID, String threeDSThreeDSMethodURL,
                                        Boolean sure, ArrayList<String> crossServices) {
        super(OTHER_BANK_URL, NetworkConnection.Method.POST);
        // sure is unboxed here, so a null Boolean throws NullPointerException. Only the strings
        // "true" or "false" are ever sent.
        parameters.add(new Parameter("sure", sure ? "true" : "false"));
        // A fresh body replaces whatever requestObject held, so every property below and every
        // later setter writes into this one object.
        requestObject = new JsonObject();
        requestObject.addProperty("templateId", templateId);
        requestObject.addProperty("pfmCategory", pfmCategory);
        requestObject.addProperty("from", cardFrom);
        requestObject.addProperty("to", numberTo);
        requestObject.addProperty("amount", amount);
        requestObject.addProperty("payeeSurname", payeeSurname);
        requestObject.addProperty("threeDSCompInd", threeDSCompInd);
        requestObject.addProperty("threeDSServerTransID", threeDSServerTransID);
        requestObject.addProperty("threeDSThreeDSMethodURL", threeDSThreeDSMethodURL);
        // The cross-service list is serialized with gson and stored as a JSON tree under
        // "crossServices".
        final JsonElement element = gson.toJsonTree(crossServices, ArrayList.class);
        requestObject.add("crossServices", element);
    }

    @Override
    public void setParams(String templateName, boolean onlySaveTemplate, boolean onlyChangeTemplateParam, boolean hideCommission) {
        // Each call overwrites the same four keys, so the last call wins.
        requestObject.addProperty("templateName", templateName);
        requestObject.addProperty("onlySaveTemplate", onlySaveTemplate);
        requestObject.addProperty("onlyChangeTemplateParam", onlyChangeTemplateParam);
        requestObject.addProperty("hideCommission", hideCommission);
    }

    @Override
    public void setCommissionType(String commissionType) {
        requestObject.addProperty("commissionType", commissionType);
    }

    @Override
    public void verifyCode(int code) {
        // When only a template parameter is being changed, the method returns at once and no event
        // code is verified.
        final JsonElement onlyChangeTemplateParam = requestObject.get("onlyChangeTemplateParam");
        if (onlyChangeTemplateParam != null && onlyChangeTemplateParam.getAsBoolean()) {
            return;
        }
        final String url = getUrl();
        if (url.contains(OTHER_BANK_URL)) {
            // Both branches pass the same values and differ only in the boolean, which follows
            // onlySaveTemplate. A missing key counts as false and takes the second branch.
            final JsonElement onlySaveTemplate = requestObject.get("onlySaveTemplate");
            if (onlySaveTemplate != null && onlySaveTemplate.getAsBoolean()) {
                PayRequest.verifyEventCode(code, true, getParameterValue("templateName"),
                        getParameterValue("verificationCode"),
                        getParameterValue("commissionType"));
            } else {
                PayRequest.verifyEventCode(code, false, getParameterValue("templateName"),
                        getParameterValue("verificationCode"),
                        getParameterValue("commissionType"));
            }
        }
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        // ErrorHandler handles errors in the response before anything is read. The JSON it returns
        // is then turned into either a commission quote or a completed operation.
        JSONObject json = ErrorHandler.processErrors(response, this, true);
        Bundle data = new Bundle();
        if (getUrl().contains(OTHER_BANK_URL)) {
            // A commissionType parameter marks a commission preview. In that case the
            // CommissionInfo string is stored under "saved_bundle_data" and no operation is built.
            if (getParameterValue("commissionType") != null) {
                data.putString("saved_bundle_data", new CommissionInfo(json).toString());
            } else {
                CompletedOperation completedOperation;
                JsonElement element = requestObject.get("onlySaveTemplate");
                JsonElement elementChangePTemplate = requestObject.get("onlyChangeTemplateParam");
                // Missing flags default to false. For example, a plain transfer with no setParams
                // call yields CompletedOperation(json, false, false, ...).
                boolean onlySaveTemplate = element != null && element.getAsBoolean();
                boolean onlyChangeTemplateParam = elementChangePTemplate != null && elementChangePTemplate.getAsBoolean();
                data.putParcelable("op_inf", completedOperation = new CompletedOperation(json, onlySaveTemplate, onlyChangeTemplateParam,
                        getParameterValue("templateName"), getParameterValue("templateId")));
            }
        }
        // When the URL does not match, the bundle comes back empty rather than null.
        return data;
    }

    /**
     * Restores state through the superclass only, because this class declares no fields of its
     * own.
     */
    private B2pCardToCardTransferRequest(Parcel in) {
        super(in);
    }

    /**
     * Required by Parcelable so the request can be rebuilt from a Parcel.
     */
    public static final Parcelable.Creator<B2pCardToCardTransferRequest> CREATOR = new Parcelable.Creator<B2pCardToCardTransferRequest>() {
        @Override
        public B2pCardToCardTransferRequest createFromParcel(Parcel source) {
            return new B2pCardToCardTransferRequest(source);
        }

        @Override
        public B2pCardToCardTransferRequest[] newArray(int size) {
            return new B2pCardToCardTransferRequest[size];
        }
    };
}
