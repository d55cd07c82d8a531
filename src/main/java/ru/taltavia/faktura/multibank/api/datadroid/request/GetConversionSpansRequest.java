/*
 * Requests exchange rates for one currency pair of a bank, sending bankId and the two currency
 * codes. The pair is kept in a field so parse can return it next to the parsed ConversionRates.
 * writeToParcel writes the pair after the base state, and the Parcel constructor reads it back in
 * the same order.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.ConversionInOutPair;
import ru.taltavia.faktura.multibank.model.ConversionRates;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetConversionSpansRequest extends Request {
    public static final String URL = "json/elfExchangeRates";
    public static final String BUNDLE_EXTRA_CONVERSION_SPANS_PAIR = "com.ftc.faktura.extra.ConversionSpansPair";
    public static final String BUNDLE_EXTRA_CONVERSION_SPANS_RESPONSE = "com.ftc.faktura.extra.ConversionSpansResponse";

    /**
     * Kept so the reply can be matched to the pair that was requested; it is also written to and
     * read from the Parcel.
     */
    private ConversionInOutPair pair;

    /**
     * pair and both of its currencies must be non-null, because they are dereferenced at once.
     */
    public GetConversionSpansRequest(ConversionInOutPair pair) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("bankId", pair.getBankId());
        appendParameter("fromCurrency", pair.getFromCurrency().getCode());
        appendParameter("toCurrency", pair.getToCurrency().getCode());
        this.pair = pair;
    }

    @Override
    public Bundle parse(String input) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(input);

        Bundle bundle = new Bundle();
        // Returning the requested pair lets the receiver tell which currencies these rates belong
        // to.
        bundle.putParcelable(BUNDLE_EXTRA_CONVERSION_SPANS_PAIR, pair);
        // Any null from processErrors goes straight to ConversionRates.parse, which decides how an
        // empty reply is represented.
        bundle.putParcelable(BUNDLE_EXTRA_CONVERSION_SPANS_RESPONSE, ConversionRates.parse(json));
        return bundle;
    }

    public static final Parcelable.Creator<GetConversionSpansRequest> CREATOR = new Parcelable.Creator<GetConversionSpansRequest>() {
        public GetConversionSpansRequest createFromParcel(Parcel in) {
            return new GetConversionSpansRequest(in);
        }

        public GetConversionSpansRequest[] newArray(int size) {
            return new GetConversionSpansRequest[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base state must be written first, because the Parcel constructor calls super(in) before
        // it reads the pair.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(pair, flags);
    }

    private GetConversionSpansRequest(Parcel in) {
        super(in);
        // The class loader of ConversionInOutPair is needed to rebuild the pair's concrete
        // Parcelable type.
        pair = in.readParcelable(ConversionInOutPair.class.getClassLoader());
    }
}
