/*
 * Sends a budget payment form, either to pay it or to report a changed field so the server can
 * return an updated form. Both static factories feed one private constructor, which copies bankId
 * and every form field under its request key. The endpoint chosen there later decides how
 * verifyCode and parse behave. The request passes itself to ErrorHandler as a VerifyErrorListener,
 * and verifyError turns code 6 into the same bundle the change-event parse builds, keyed by
 * CHANGE_EVENT_URL.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.forms.BudgetForm;
import ru.taltavia.faktura.multibank.model.forms.FieldToServer;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class BudgetRequest extends PayRequest implements ErrorHandler.VerifyErrorListener {
    private static final String PAY_URL = "json/payBudget";

    public static final String CHANGE_EVENT_URL = "json/budgetPayFormChangeEvent";

    public static BudgetRequest pay(FormLayout parsedTemplate, String templateId, String sessionID, String ks) {
        BudgetRequest budgetRequest = new BudgetRequest(PAY_URL, parsedTemplate, templateId, sessionID);
        // ks is optional; when it is null the parameter is left out entirely.
        if (ks != null) {
            budgetRequest.appendParameter("ks", ks);
        }
        return budgetRequest;
    }

    public static BudgetRequest onChangeEvent(FormLayout parsedTemplate, String changedParamKey) {
        // A change event carries no template or session id, only the form fields and the name of
        // the field that was just edited.
        BudgetRequest budgetRequest = new BudgetRequest(CHANGE_EVENT_URL, parsedTemplate, null, null);
        budgetRequest.appendParameter("lastParamName", changedParamKey);
        return budgetRequest;
    }

    private BudgetRequest(String url, FormLayout parsedTemplate, String templateId, String sessionID) {
        super(url, NetworkConnection.Method.POST, templateId, sessionID);

        appendParameter("bankId", BanksHelper.getSelectedBankId());

        // Each field adds one parameter, keyed by getReqKey, in the order the form returns them.
        for (FieldToServer field : parsedTemplate.getFields()) {
            appendParameter(field.getReqKey(), field.getValue());
        }
    }

    @Override
    public void verifyCode(int cod) {
        // Code verification is delegated to PayRequest only for payments; change events skip it.
        if (getUrl().contains(PAY_URL)) {
            super.verifyCode(cod);
        }
    }

    @Override
    public Bundle verifyError(int cod, JSONObject json) {
        // Any code other than 6 returns null.
        Bundle data = null;
        // code 6: the form changed and comes back with the error
        if (cod == 6) {
            data = new Bundle();
            data.putParcelable(BudgetRequest.CHANGE_EVENT_URL, BudgetForm.parse(json));
        }
        return data;
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        if (getUrl().contains(CHANGE_EVENT_URL)) {
            // This request is passed in, and as a VerifyErrorListener it supplies verifyError to
            // ErrorHandler.
            JSONObject json = ErrorHandler.processErrors(response, this, true);
            Bundle data = new Bundle();
            data.putParcelable(BudgetRequest.CHANGE_EVENT_URL, BudgetForm.parse(json));
            return data;
        } else {
            // Payment responses are parsed by PayRequest.
            return super.parse(response);
        }
    }

    protected BudgetRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<BudgetRequest> CREATOR = new Parcelable.Creator<BudgetRequest>() {
        @Override
        public BudgetRequest createFromParcel(Parcel source) {
            return new BudgetRequest(source);
        }

        @Override
        public BudgetRequest[] newArray(int size) {
            return new BudgetRequest[size];
        }
    };
}
