/*
 * Builds requests for pages of the operation history feed, either from a full filter or as a bare
 * first page. Callers can narrow them further with category, search, loyalty or paging parameters
 * before sending. The fields set along the way (product, last operation id and date, totals flag)
 * are used by parse as well as sent. parse passes the last date and totals flag to
 * PfmOperationsList and echoes the product, paging state and search string into the result Bundle.
 * The nested receiver and filter let screens reload when PayRequest broadcasts UPDATE_HISTORY
 * after a successful payment.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.PfmFilter;
import ru.taltavia.faktura.multibank.model.PfmOperationsList;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class PfmTapeRequest extends Request {
    private static final String PFM_HISTORY_URL = "json/pfmTape";

    public static final String BUNDLE_OPERATIONS = "pfm.extra.operations";
    public static final String BUNDLE_OPERATION_PRODUCT_ID = "pfm.extra.prodID";
    public static final String BUNDLE_HAS_LAST_OPERATION = "pfm.has.op";
    public static final String BUNDLE_RESULT_STRING = "pfm.srch.s";
    /**
     * Action name broadcast by PayRequest.verifyEventCode when a payment succeeds.
     */
    public static final String UPDATE_HISTORY = "up_his";

    private Long lastOperationId;
    private String lastDate;
    private String product;
    private boolean needTotals;

    public static IntentFilter getUpdateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_HISTORY);
        // Broadcasts sent with no category still match this filter, since Android only requires
        // the intent's own categories to appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    public interface UpdateHost {
        void updateOperations();
    }

    public static class UpdateReceiver<T extends UpdateHost> extends BroadcastReceiver {
        private T host;

        /**
         * The receiver keeps a strong reference to its host.
         */
        public UpdateReceiver(T host) {
            this.host = host;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action is ignored, so the host is called only for history updates.
            if (!TextUtils.isEmpty(action) && UPDATE_HISTORY.equals(action)) {
                host.updateOperations();
            }
        }
    }

    /**
     * Sends only the bank id and page size, with no filter, so product stays null and the result
     * reports no product.
     */
    public static PfmTapeRequest getFirstOperations(int countForPage) {
        PfmTapeRequest r = new PfmTapeRequest();
        r.appendParameter("countForPage", countForPage);
        return r;
    }

    public PfmTapeRequest(PfmFilter filter) {
        super(PFM_HISTORY_URL, NetworkConnection.Method.POST);
        appendParameter("from", filter.getFrom());
        appendParameter("to", filter.getTo());
        appendParameter("product", filter.getProductId());
        appendParameter("sumBegin", filter.getSumBegin());
        appendParameter("sumEnd", filter.getSumEnd());
        // The filter's type is sent by its enum constant name, or as null when unset.
        appendParameter("type", filter.getType() == null ? null : filter.getType().name());
        appendParameter("pfmCategoryCode", filter.getPfmCategoryCode());
        product = filter.getProductId();
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    private PfmTapeRequest() {
        super(PFM_HISTORY_URL, NetworkConnection.Method.POST);
        appendParameter("bankId", BanksHelper.getSelectedBankId());
    }

    public void addPfmCategoryCode(String pfmCategoryCode, boolean needTotals) {
        appendParameter("pfmCategoryCode", pfmCategoryCode);
        this.needTotals = needTotals;
    }

    /**
     * Marks a follow-up page: the id and a page size of 50 go to the server, lastDate is kept for
     * parsing, and a non-null id sets BUNDLE_HAS_LAST_OPERATION in the result.
     */
    public void addLastOperationId(Long lastOperationId, String lastDate) {
        this.lastDate = lastDate;
        this.lastOperationId = lastOperationId;
        appendParameter("lastOperationId", lastOperationId);
        appendParameter("countForPage", 50L);
    }

    public void addSearchString(String value) {
        appendParameter("searchString", value);
    }

    /**
     * Both loyalty methods send the same loyaltyId key and differ only in which flag is set true.
     */
    public void appendCashbackAvailable(long loyaltyId) {
        appendParameter("loyaltyId", loyaltyId);
        appendParameter("cashbackAvailable", true);
    }

    public void appendAccruedBonus(long loyaltyId) {
        appendParameter("loyaltyId", loyaltyId);
        appendParameter("accruedBonus", true);
    }

    @Override
    public Bundle parse(String content) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(content);
        PfmOperationsList data = PfmOperationsList.parse(json, lastDate, needTotals);
        Bundle b = new Bundle();
        b.putString(BUNDLE_OPERATION_PRODUCT_ID, product);
        b.putBoolean(BUNDLE_HAS_LAST_OPERATION, lastOperationId != null);
        b.putParcelable(BUNDLE_OPERATIONS, data);
        b.putString(BUNDLE_RESULT_STRING, getParameterValue("searchString"));
        return b;
    }

    private PfmTapeRequest(Parcel in) {
        super(in);
        lastDate = in.readString();
        product = in.readString();
        // Long is read as a nullable value because the first page has no last operation id. Reads
        // must match writeToParcel order.
        lastOperationId = (Long) in.readValue(Long.class.getClassLoader());
        needTotals = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(lastDate);
        dest.writeString(product);
        dest.writeValue(lastOperationId);
        dest.writeByte((byte) (needTotals ? 1 : 0));
    }

    public static final Parcelable.Creator<PfmTapeRequest> CREATOR = new Parcelable.Creator<PfmTapeRequest>() {
        @Override
        public PfmTapeRequest createFromParcel(Parcel in) {
            return new PfmTapeRequest(in);
        }

        @Override
        public PfmTapeRequest[] newArray(int size) {
            return new PfmTapeRequest[size];
        }
    };
}
