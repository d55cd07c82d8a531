/*
 * Shared base for payment requests: subclasses add their own parameters, and this class adds
 * template options and, optionally, a commission type that turns the call into a commission query.
 * parse returns either commission info or a completed operation, depending on whether a commission
 * type was set. verifyCode then decides from the result code whether to broadcast that templates
 * or operation history need refreshing. The two template flags are kept as fields as well as
 * parameters because parse and verifyCode read them, and they are parceled so a restored request
 * behaves the same.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.CommissionInfo;
import ru.taltavia.faktura.multibank.model.CompletedOperation;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public abstract class PayRequest extends Request implements IPayRequest {
    public static final String OPERATION_INFO = "op_inf";

    /**
     * Set only through setParams; false until then.
     */
    private boolean onlySaveTemplate;
    private boolean onlyChangeTemplateParam;

    protected PayRequest(String url, NetworkConnection.Method method, String templateId, String pfmCategory) {
        super(url, method);
        appendParameter("templateId", templateId);
        appendParameter("pfmCategory", pfmCategory);
    }

    @Override
    public void setParams(String templateName, boolean onlySaveTemplate, boolean onlyChangeTemplateParam,
                          boolean hideCommission) {
        appendParameter("templateName", templateName);
        appendParameter("onlySaveTemplate", onlySaveTemplate);
        appendParameter("onlyChangeTemplateParam", onlyChangeTemplateParam);
        appendParameter("hideCommission", hideCommission);
        // Kept locally because parse hands them to CompletedOperation and verifyCode uses them to
        // suppress broadcasts.
        this.onlySaveTemplate = onlySaveTemplate;
        this.onlyChangeTemplateParam = onlyChangeTemplateParam;
    }

    @Override
    public void setCommissionType(String type) {
        appendParameter("commissionType", type);
    }

    @Override
    public Bundle parse(String content) throws JSONException, CustomRequestException {
        JSONObject responseJson = ErrorHandler.processErrors(content, this, true);
        Bundle b = new Bundle();
        String commissionType = getParameterValue("commissionType");
        // A commissionType parameter marks a commission query. Its answer is stored as the
        // CommissionInfo's string form rather than as a completed operation.
        if (commissionType != null) {
            b.putString("saved_bundle_data", new CommissionInfo(responseJson).toString());
        } else {
            CompletedOperation operation = new CompletedOperation(responseJson, onlySaveTemplate,
                    onlyChangeTemplateParam, getParameterValue("templateName"),
                    getParameterValue("templateId"));
            b.putParcelable(OPERATION_INFO, operation);
        }
        return b;
    }

    @Override
    public void verifyCode(int code) {
        // Changing template parameters alone triggers no broadcast at all.
        if (onlyChangeTemplateParam)
            return;
        verifyEventCode(code, onlySaveTemplate, getParameterValue("templateName"),
                getParameterValue("verificationCode"), getParameterValue("commissionType"));
    }

    // Notifies the template list and the operation history that they need reloading
    public static void verifyEventCode(int code, boolean onlySaveTemplate, String templName, String verCod, String commType) {
        // Example: template "Rent", no verification code, code 1 and no commission type gives a
        // new-template broadcast only, since the history refresh needs code 0. A code of 0 with no
        // template name, no commission type and onlySaveTemplate false gives only the history
        // broadcast.
        boolean sendNewTemp = !TextUtils.isEmpty(templName) && TextUtils.isEmpty(verCod)
                && (code == 0 || code == 1 || code == 2);
        boolean sendUpdateHistory = commType == null && code == 0 && !onlySaveTemplate;
        if (sendNewTemp || sendUpdateHistory) {
            LocalBroadcastManager m = LocalBroadcastManager.getInstance(FakturaApp.getAppContext());
            if (sendNewTemp) {
                m.sendBroadcast(new Intent("get_new_temp"));
            }
            if (sendUpdateHistory) {
                m.sendBroadcast(new Intent(PfmTapeRequest.UPDATE_HISTORY));
            }
        }
    }

    protected PayRequest(Parcel in) {
        super(in);
        // Reads must match writeToParcel: base fields, then onlySaveTemplate, then
        // onlyChangeTemplateParam, each stored as 1 or 0.
        onlySaveTemplate = in.readInt() == 1;
        onlyChangeTemplateParam = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(onlySaveTemplate ? 1 : 0);
        dest.writeInt(onlyChangeTemplateParam ? 1 : 0);
    }
}
