/*
 * Builds the POST request for a transfer to another account from a filled form. Each form field
 * becomes a top-level key of the JSON body, followed by section, template, category and
 * cross-service data. As with the inner transfer, `setCommissionType` and `setParams` add body
 * fields before sending. `verifyCode` skips confirmation only when the template-change flag is
 * set. `parse` returns either a `CommissionInfo` string under "saved_bundle_data" or a
 * `CompletedOperation` under "op_inf".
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
import ru.taltavia.faktura.multibank.ext.JsonObjectExtKt;
import ru.taltavia.faktura.multibank.model.CommissionInfo;
import ru.taltavia.faktura.multibank.model.CompletedOperation;
import ru.taltavia.faktura.multibank.model.forms.FieldToServer;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class TransferToOtherAccountRequest extends JsonRequest implements IPayRequest {

	private static final String OTHER_TRANSFER_URL = "json/transferToOtherAccount";

	public TransferToOtherAccountRequest(String section, FormLayout fieldsFormLayout, String templateId, String pfmCategory, ArrayList<String> crossServices) {
		super(OTHER_TRANSFER_URL, NetworkConnection.Method.POST);

		requestObject = new JsonObject();
		// The form fields are written first, so any later helper call with the same key follows
		// them; the keys come straight from each field's request key.
		for (FieldToServer field : fieldsFormLayout.getFields()) {
            String key = field.getReqKey();
            String value = field.getValue();
            JsonObjectExtKt.addValidProperty(requestObject,key, value);
		}

        JsonObjectExtKt.addValidProperty(requestObject,"section", section);
        JsonObjectExtKt.addValidProperty(requestObject,"templateId", templateId);
        JsonObjectExtKt.addValidProperty(requestObject,"pfmCategory", pfmCategory);
		// The cross-service list is serialised with the shared `gson` instance instead of being
		// added as a single string.
		JsonObjectExtKt.addValidListString(requestObject, "crossServices", crossServices, gson);
	}

	@Override
	public void setCommissionType(String type) {
        // Goes into the JSON body; `parse` and `verifyCode` look up "commissionType" among the
        // plain parameters instead.
        JsonObjectExtKt.addValidProperty(requestObject,"commissionType", type);
	}

    @Override
    public void setParams(String templateName, boolean onlySaveTemplate, boolean onlyChangeTemplateParam, boolean hideCommission) {
        JsonObjectExtKt.addValidProperty(requestObject,"templateName", templateName);
        JsonObjectExtKt.addValidProperty(requestObject,"onlySaveTemplate", onlySaveTemplate);
        JsonObjectExtKt.addValidProperty(requestObject,"onlyChangeTemplateParam", onlyChangeTemplateParam);
        JsonObjectExtKt.addValidProperty(requestObject,"hideCommission", hideCommission);
	}

	@Override
	public void verifyCode(int code) {
		// Если изменённый шаблон нечего не подтверждает
        JsonElement changeParam = requestObject.get("onlyChangeTemplateParam");
		// A missing "onlyChangeTemplateParam" counts as false; the endpoint must also match before
		// the verification event is raised.
		if((changeParam == null || !changeParam.getAsBoolean()) && getUrl().contains(OTHER_TRANSFER_URL)) {
            JsonElement onlySaveTemplate = requestObject.get("onlySaveTemplate");
            PayRequest.verifyEventCode(code, (onlySaveTemplate != null && onlySaveTemplate.getAsBoolean()), getParameterValue("templateName"), getParameterValue("verificationCode"), getParameterValue("commissionType"));
		}
	}

	@Override
	public Bundle parse(String jsonString) throws JSONException,
			CustomRequestException {
        // Runs on every response before the URL check, with `this` as the listener.
        JSONObject result = ErrorHandler.processErrors(jsonString, this, true);
		Bundle bundle = new Bundle();
		if (getUrl().contains(OTHER_TRANSFER_URL)) {
            String type = getParameterValue("commissionType");
			// With a commission type, the result is a commission quote; without one, for example a
			// real payment, it becomes a `CompletedOperation` carrying the two template flags, the
			// template name and the template id.
			if(type != null){
				bundle.putString("saved_bundle_data", new CommissionInfo(result).toString());
			} else {
                JsonElement onlySaveTemplate = requestObject.get("onlySaveTemplate");
                JsonElement changeParam = requestObject.get("onlyChangeTemplateParam");
				bundle.putParcelable(
						"op_inf",
						new CompletedOperation(result, onlySaveTemplate != null && onlySaveTemplate.getAsBoolean(), changeParam !=null && changeParam.getAsBoolean(), getParameterValue("templateName"), getParameterValue("templateId")));
			}
		}
		// If the URL does not match, the bundle is empty.
		return bundle;
	}
	
	/**
	 * Parcel restore for `CREATOR`, delegated entirely to `JsonRequest`.
	 */
	private TransferToOtherAccountRequest(Parcel source) {
		super(source);
	}

	public static final Parcelable.Creator<TransferToOtherAccountRequest> CREATOR = new Parcelable.Creator<TransferToOtherAccountRequest>() {

		@Override
		public TransferToOtherAccountRequest createFromParcel(Parcel source) {
			return new TransferToOtherAccountRequest(source);
		}

		@Override
		public TransferToOtherAccountRequest[] newArray(int size) {
			return new TransferToOtherAccountRequest[size];
		}
	};

}
