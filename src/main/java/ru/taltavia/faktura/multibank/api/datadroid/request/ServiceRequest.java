/*
 * Builds the POST request for a form-based service payment and for the form's change events,
 * serializing the form fields and options into one JSON body. Two factories choose the endpoint:
 * pay targets the payment URL and takes a PFM category and cross services, while onChangeEvent
 * targets the change-event URL and leaves both null. After construction, setParams and
 * setCommissionType add template and commission options to the same body. parse and verifyCode
 * read those options back: parse uses them to choose what to return, and verifyCode uses them to
 * decide whether to call PayRequest.verifyEventCode.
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
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class ServiceRequest extends JsonRequest implements IPayRequest {

	/**
	 * parse and verifyCode test the URL with contains, so the change-event URL must never contain
	 * this payment path, or change events would be handled as payments.
	 */
	private static final String PAY_URL = "json/elfPayService";
	private static final String CHANGE_EVENT_URL = "json/elfOnChangeEvent";

	/**
	 * @param serviceId код услуги
	 * @param layout поля формы
	 * @param templateId кода шаблона, для избранной (быстрой операции).
	 * @param pfmCategory код категории ПФМ.
	 * @param crossServices (Опционально) список кодов доп. услуг.
	 */
	public static ServiceRequest pay(String serviceId, String orderFormType, String lastParamName, FormLayout layout, String templateId, String pfmCategory, ArrayList<String> crossServices) {
		return new ServiceRequest(PAY_URL, serviceId, orderFormType, lastParamName, layout, templateId, pfmCategory, crossServices);
	}

	public static ServiceRequest onChangeEvent(String serviceId, String orderFormType, String lastParamName,
			FormLayout layout, String templateId) {
		return new ServiceRequest(CHANGE_EVENT_URL, serviceId, orderFormType, lastParamName, layout,
				templateId, null, null);
	}

	/**
	 * layout must be non-null because its fields are read at once; onChangeEvent passes null for
	 * pfmCategory and crossServices.
	 */
	private ServiceRequest(String url, String serviceId, String orderFormType, String lastParamName, FormLayout layout, String templateId, String pfmCategory, ArrayList<String> crossServices) {
		super(url, NetworkConnection.Method.POST);

		requestObject = new JsonObject();
		requestObject.addProperty("templateId", templateId);
		requestObject.addProperty("pfmCategory", pfmCategory);
		requestObject.addProperty("serviceId", serviceId);
		requestObject.addProperty("lastParamName", lastParamName);
		requestObject.addProperty("orderFormType", orderFormType);
		// The form fields go as one array under "fields", whereas TransferByPhoneNumberRequest
		// spreads them into top-level properties.
		requestObject.add("fields", gson.toJsonTree(layout.getFields(), ArrayList.class));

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
	public Bundle parse(String response) throws JSONException, CustomRequestException {
		JSONObject jsonObject = ErrorHandler.processErrors(response, this, true);
		Bundle b = new Bundle();
		// Only payment requests produce data; a change-event request gets an empty Bundle. For
		// payments, a commissionType parameter selects the commission quote stored as text under
		// "saved_bundle_data"; otherwise a CompletedOperation goes under "op_inf".
		if (getUrl().contains(PAY_URL)) {
			final boolean isCommissionInfo = this.getParameterValue("commissionType") != null;
			if (isCommissionInfo) {
				b.putString("saved_bundle_data", new CommissionInfo(jsonObject).toString());
			} else {
				// Missing flags count as false; for example, without setParams this builds
				// CompletedOperation(json, false, false, name, id).
				final JsonElement jsonSaveTemplate = requestObject.get("onlySaveTemplate");
				final JsonElement jsonChangeTemplate = requestObject.get("onlyChangeTemplateParam");
				final CompletedOperation operation = new CompletedOperation(jsonObject, jsonSaveTemplate != null && jsonSaveTemplate
						.getAsBoolean(), jsonChangeTemplate != null && jsonChangeTemplate.getAsBoolean(),
						getParameterValue("templateName"), getParameterValue("templateId"));
				b.putParcelable("op_inf", operation);
			}
		}
		return b;
	}

	@Override
	public void verifyCode(int code) {
		// Nothing is verified when only template parameters change or when the request is a change
		// event. Otherwise the code goes to PayRequest.verifyEventCode with the save-template
		// flag, the template name, the verification code and the commission type.
		boolean onlyChangeParam = false;
		final JsonElement onlyChangeTemplate = requestObject.get("onlyChangeTemplateParam");
		if (onlyChangeTemplate != null) onlyChangeParam = onlyChangeTemplate.getAsBoolean();
		if (!onlyChangeParam) {
			if (getUrl().contains(PAY_URL)) {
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

	/**
	 * Protected so that subclasses can use it; all state is restored by the superclass.
	 */
	protected ServiceRequest(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<ServiceRequest> CREATOR = new Parcelable.Creator<ServiceRequest>() {
		@Override
		public ServiceRequest createFromParcel(Parcel source) {
			return new ServiceRequest(source);
		}

		@Override
		public ServiceRequest[] newArray(int size) {
			return new ServiceRequest[size];
		}
	};
}
