/*
 * Fetches the finances page for the currently selected bank, limited to one product type mode, and
 * parses it into a ProductsInfo. The constructor reads the bank id once and keeps it in a field.
 * Because of that, parse and the returned Bundle tag the data with the bank that was selected when
 * the request was built, even if the selection changes before the response arrives. When the
 * request is parcelled, the type mode and bank id are written after the base-class state and read
 * back in the same order.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.ProductsInfo;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetFinancesRequest extends Request {

    public static final String URL = "json/getMyFinancesPage";

    public static final String BUNDLE_EXTRA_PRODUCT_RESPONSE = "com.ftc.faktura.extra.productResponse";

    public static final Parcelable.Creator<GetFinancesRequest> CREATOR = new Parcelable.Creator<GetFinancesRequest>() {
        @Override
        public GetFinancesRequest createFromParcel(Parcel in) {
            return new GetFinancesRequest(in);
        }

        @Override
        public GetFinancesRequest[] newArray(int size) {
            return new GetFinancesRequest[size];
        }
    };

    /**
     * Shortcut for a request limited to accounts. Its parsed result is marked as cacheable,
     * because ACCOUNTS is one of the two modes that allow caching.
     */
    public static GetFinancesRequest newAccountsRequest() {
        return new GetFinancesRequest(ProductsInfo.TypeMode.ACCOUNTS);
    }

    private ProductsInfo.TypeMode typeMode;
    private long bankId;

    public GetFinancesRequest(ProductsInfo.TypeMode type) {
        super(URL, NetworkConnection.Method.POST);
        bankId = BanksHelper.getSelectedBankId();
        typeMode = type;
        appendParameter("bankId", bankId);
        appendParameter("type", typeMode.name());
    }


    @Override
    public Bundle parse(String jsonString) throws JSONException, CustomRequestException {
        JSONObject root = ErrorHandler.processErrors(jsonString);
        final ProductsInfo info = ProductsInfo.parse(root, bankId, typeMode);
        // Caching is enabled only when the mode is ALL or ACCOUNTS. For example,
        // newAccountsRequest gives true, and any other mode leaves the flag false.
        info.setCanCacheAccounts(typeMode == ProductsInfo.TypeMode.ALL || typeMode == ProductsInfo.TypeMode.ACCOUNTS);
        Bundle b = new Bundle();
        b.putParcelable(BUNDLE_EXTRA_PRODUCT_RESPONSE, info);
        // The bank id captured at construction is also stored under the plain key "bankId", so a
        // receiver can tell which bank the data belongs to.
        b.putLong("bankId", this.bankId);
        return b;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters here: the parcel constructor reads the mode string and then the bank id
        // right after the base state, so both sides must change together.
        super.writeToParcel(dest, flags);
        dest.writeString(typeMode.name());
        dest.writeLong(bankId);
    }

    private GetFinancesRequest(Parcel p) {
        super(p);
        typeMode = ProductsInfo.TypeMode.getTypeMode(p.readString());
        bankId = p.readLong();
    }
}
