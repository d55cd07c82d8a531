/*
 * Builds the POST request for a transfer between accounts, with the transfer data in the JSON body
 * `requestObject` and only the "sure" flag as a plain parameter. Callers may add a commission type
 * through `setCommissionType` and template flags through `setParams` before the request is sent.
 * `verifyCode` and `parse` read those body flags back. `parse` then returns either a commission
 * summary under "saved_bundle_data" or a completed operation under "op_inf".
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.CommissionInfo;
import ru.taltavia.faktura.multibank.model.CompletedOperation;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Parameter;

public class TransferRequest extends JsonRequest implements IPayRequest {

	private static final String INNER_TRANSFER_URL = "json/transferRequest";

	/**
	 * `sure` must not be null, because it is unboxed to choose between "true" and "false". Gson
	 * stores a null amount or string as a JSON null rather than dropping the key. `bankID` is read
	 * from `BanksHelper` once, here, so a later change of the selected bank does not reach this
	 * request.
	 */
	public TransferRequest(String from_acc, String to_acc, Double amount_from,
						   Double amount_to, Double rate, Double calculatedAmount, String templateId, String pfmCategory,
						   String threeDSCompInd, String threeDSServerTransID, String threeDSThreeDSMethodURL, Boolean sure) {
		super(INNER_TRANSFER_URL, NetworkConnection.Method.POST);
		parameters.add(new Parameter("sure", sure ? "true" : "false"));

		requestObject = new JsonObject();
		requestObject.addProperty("from", from_acc);
		requestObject.addProperty("to", to_acc);
		requestObject.addProperty("sumFrom", amount_from);
		requestObject.addProperty("sumTo", amount_to);
		requestObject.addProperty("rate", rate);
		requestObject.addProperty("calculatedAmount", calculatedAmount);
		requestObject.addProperty("templateId", templateId);
		requestObject.addProperty("pfmCategory", pfmCategory);
		requestObject.addProperty("threeDSCompInd", threeDSCompInd);
		requestObject.addProperty("threeDSServerTransID", threeDSServerTransID);
		requestObject.addProperty("threeDSThreeDSMethodURL", threeDSThreeDSMethodURL);
		requestObject.addProperty("bankID", BanksHelper.getSelectedBankId());
	}

	/**
	 * `addProperty` replaces any earlier value, so only the last type set is sent.
	 */
	@Override
	public void setCommissionType(String type) {
		requestObject.addProperty("commissionType", type);
	}

    /**
     * The two template flags written here decide later behaviour: `onlyChangeTemplateParam` true
     * makes `verifyCode` do nothing, and `onlySaveTemplate` goes into both the verification event
     * and the completed operation.
     */
    @Override
    public void setParams(String templateName, boolean onlySaveTemplate, boolean onlyChangeTemplateParam, boolean hideCommission) {
        requestObject.addProperty("templateName", templateName);
        requestObject.addProperty("onlySaveTemplate", onlySaveTemplate);
        requestObject.addProperty("onlyChangeTemplateParam", onlyChangeTemplateParam);
        requestObject.addProperty("hideCommission", hideCommission);
    }

    @Override
	public void verifyCode(int code) {
		// Если изменённый шаблон нечего не подтверждает
        JsonElement changeParam = requestObject.get("onlyChangeTemplateParam");
		if((changeParam == null || !changeParam.getAsBoolean()) && getUrl().contains(INNER_TRANSFER_URL)) {
            JsonElement onlySaveTemplate = requestObject.get("onlySaveTemplate");
            // The template name, verification code and commission type are read from the plain
            // parameters, not from the JSON body where `setParams` and `setCommissionType` write.
            PayRequest.verifyEventCode(code, (onlySaveTemplate != null && onlySaveTemplate.getAsBoolean()), getParameterValue("templateName"), getParameterValue("verificationCode"), getParameterValue("commissionType"));
		}
	}

	@Override
	public Bundle parse(String jsonString) throws JSONException,
			CustomRequestException {
        // Error processing runs on every response, before the URL check, with `this` as the
        // listener.
        JSONObject result = ErrorHandler.processErrors(jsonString, this, true);
		Bundle bundle = new Bundle();
		if (getUrl().contains(INNER_TRANSFER_URL)) {
            // A non-null "commissionType" parameter marks a commission quote, stored as the
            // `CommissionInfo` string; otherwise the response is a finished transfer or template
            // action.
            if(getParameterValue("commissionType") != null){
                bundle.putString("saved_bundle_data", new CommissionInfo(result).toString());
            } else {
                JsonElement onlySaveTemplate = requestObject.get("onlySaveTemplate");
                JsonElement changeParam = requestObject.get("onlyChangeTemplateParam");
                bundle.putParcelable(
                        "op_inf",
                        new CompletedOperation(result, onlySaveTemplate != null && onlySaveTemplate.getAsBoolean(), (changeParam != null && changeParam.getAsBoolean()),
                                getParameterValue("templateName"), getParameterValue("templateId")));
            }
		}
		// If the URL does not match, the bundle comes back empty.
		return bundle;
	}

	public static final Parcelable.Creator<TransferRequest> CREATOR = new Parcelable.Creator<TransferRequest>() {
		@Override
		public TransferRequest createFromParcel(final Parcel source) {
			return new TransferRequest(source);
		}

		@Override
		public TransferRequest[] newArray(final int size) {
			return new TransferRequest[size];
		}
	};

	private TransferRequest(Parcel source) {
		super(source);
	}

}
