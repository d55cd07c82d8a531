/*
 * Builds the POST request that pays an order, adding source, amount and order id to the template
 * and category parameters set by PayRequest.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Parcel;
import android.os.Parcelable;

import ru.taltavia.faktura.network.impl.NetworkConnection;

public class PayOrderRequest extends PayRequest {
    public static final String URL = "json/payOrder";

    public PayOrderRequest(String from, String amount, long id,
                           String templateId, String pfmCategory) {
        super(URL, NetworkConnection.Method.POST, templateId, pfmCategory);
        appendParameter("from", from);
        // The amount travels under the key "sum", not "amount" as in the loan payment request.
        appendParameter("sum", amount);
        appendParameter("orderId", id);
    }

    private PayOrderRequest(Parcel in) {
        // Nothing extra to read; all state sits in the base classes.
        super(in);
    }

    public static final Parcelable.Creator<PayOrderRequest> CREATOR = new Parcelable.Creator<PayOrderRequest>() {
        @Override
        public PayOrderRequest createFromParcel(Parcel in) {
            return new PayOrderRequest(in);
        }

        @Override
        public PayOrderRequest[] newArray(int size) {
            return new PayOrderRequest[size];
        }
    };
}
