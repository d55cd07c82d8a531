/*
 * Builds the JSON body for a money transfer to a phone number, then reads the answer as either a
 * commission quote or a completed operation. Unlike ServiceRequest, the constructor spreads each
 * form field into a top-level property named by its request key, then adds the recipient name,
 * template id, PFM category and cross services. setParams and setCommissionType extend the same
 * body before the request runs. verifyCode and parse read those options back: the first to call
 * PayRequest.verifyEventCode, the second to pick the result type.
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
import ru.taltavia.faktura.multibank.model.forms.FieldToServer;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class TransferByPhoneNumberRequest extends JsonRequest implements IPayRequest {

	private static final String BY_PHONE_TRANSFER_URL = "json/transferByPhoneNumber";

	/**
	 * @param fio      фио получателя
	 * @param layout   поля формы
	 * @param templateId кода шаблона, для избранной (быстрой операции).
	 * @param pfmCategory код категории ПФМ.
	 */
	public TransferByPhoneNumberRequest(String fio, FormLayout layout, String templateId, String pfmCategory, ArrayList<String> crossServices) {
		super(BY_PHONE_TRANSFER_URL, NetworkConnection.Method.POST);
		requestObject = new JsonObject();
		// layout must be non-null. Fields are added before the fixed properties, so a field whose
		// request key is fio, templateId, pfmCategory or crossServices is overwritten by the
		// values set below. When two fields share a key, the later one wins.
		for (final FieldToServer fieldToServer : layout.getFields()) {
			requestObject.addProperty(fieldToServer.getReqKey(), fieldToServer.getValue());
		}
		requestObject.addProperty("fio", fio);
		requestObject.addProperty("templateId", templateId);
		requestObject.addProperty("pfmCategory", pfmCategory);
		requestObject.add("crossServices", gson.toJsonTree(crossServices, ArrayList.class));
	}

	@Override
	public void setParams(String templateName, boolean onlySaveTemplate, boolean onlyChangeTemplateParam, boolean hideCommission) {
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
		// Nothing is verified when only template parameters change. Otherwise the code is
		// forwarded with the save-template flag; for example, after setParams(name, true, false,
		// false), saveTemplate is true.
		boolean onlyChangeParam = false;
		final JsonElement onlyChangeTemplate = requestObject.get("onlyChangeTemplateParam");
		if (onlyChangeTemplate != null) onlyChangeParam = onlyChangeTemplate.getAsBoolean();
		if (!onlyChangeParam) {
			if (getUrl().contains(BY_PHONE_TRANSFER_URL)) {
				boolean saveTemplate = false;
				final JsonElement jsonSaveTemplate = requestObject.get("onlySaveTemplate");
				if (jsonSaveTemplate != null) saveTemplate = jsonSaveTemplate.getAsBoolean();
				PayRequest.verifyEventCode(code,
						saveTemplate,
						getParameterValue("templateName"),
						getParameterValue("verificationCode"),
						getParameterValue("commissionType"));
			}
		}
	}

	@Override
	public Bundle parse(String response) throws JSONException, CustomRequestException {
		final JSONObject jsonObject = ErrorHandler.processErrors(response, this, true);
		Bundle b = new Bundle();
		if (getUrl().contains(BY_PHONE_TRANSFER_URL)) {
			// A commissionType parameter marks a commission request, whose CommissionInfo text
			// goes under "saved_bundle_data". Otherwise a CompletedOperation built with the
			// template flags, name and id goes under "op_inf".
			final boolean isCommissionInfo = this.getParameterValue("commissionType") != null;
			if (isCommissionInfo) {
				b.putString("saved_bundle_data", new CommissionInfo(jsonObject).toString());
			} else {
				final JsonElement jsonSaveTemplate = requestObject.get("onlySaveTemplate");
				final JsonElement jsonChangeTemplate = requestObject.get("onlyChangeTemplateParam");
				final CompletedOperation operation = new CompletedOperation(jsonObject, jsonSaveTemplate != null && jsonSaveTemplate
						.getAsBoolean(), jsonChangeTemplate != null && jsonChangeTemplate.getAsBoolean(), getParameterValue("templateName"), getParameterValue("templateId"));
				b.putParcelable("op_inf", operation);
			}
		}
		return b;
	}

	/**
	 * All state is restored by the superclass; this class writes nothing of its own to the Parcel.
	 */
	private TransferByPhoneNumberRequest(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<TransferByPhoneNumberRequest> CREATOR = new Parcelable.Creator<TransferByPhoneNumberRequest>() {

		@Override
		public TransferByPhoneNumberRequest createFromParcel(Parcel in) {
			return new TransferByPhoneNumberRequest(in);
		}

		@Override
		public TransferByPhoneNumberRequest[] newArray(int size) {
			return new TransferByPhoneNumberRequest[size];
		}
	};
}
