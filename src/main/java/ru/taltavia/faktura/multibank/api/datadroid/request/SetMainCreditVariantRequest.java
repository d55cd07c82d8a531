/*
 * Sends the user's choice of a main credit-offer variant for the selected bank and returns the
 * main variant the server reports back. The constructor sets four parameters: app version,
 * selected bank id, offer id and variant id. parse checks the response through ErrorHandler,
 * converts the JSON with MainCreditVariant.parse and stores the result under the URL_VARIANTS key.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.creditvariants.MainCreditVariant;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.utils.CoreApp;

public class SetMainCreditVariantRequest extends Request {

    /**
     * Public because it is also the Bundle key of the parsed result, so code reading the result
     * must use this constant.
     */
    public static final String URL_VARIANTS = "json/receivingCreditOffer";

    public SetMainCreditVariantRequest(String id, String variantId) {
        super(URL_VARIANTS, NetworkConnection.Method.POST);
        appendParameter("appver", CoreApp.getVersionName());
        // The bank id is read when the request is built, so a request created before the selected
        // bank changes keeps the earlier bank id.
        appendParameter("bankId", BanksHelper.getSelectedBankId());
        appendParameter("id", id);
        appendParameter("variantId", variantId);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        final JSONObject jsonObject = ErrorHandler.processErrors(response, this, true);
        final MainCreditVariant main = MainCreditVariant.parse(jsonObject);
        final Bundle bundle = new Bundle();
        // The path string doubles as the Bundle key for the MainCreditVariant.
        bundle.putParcelable(URL_VARIANTS, main);
        return bundle;
    }

    private SetMainCreditVariantRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SetMainCreditVariantRequest> CREATOR = new Parcelable.Creator<SetMainCreditVariantRequest>() {

        @Override
        public SetMainCreditVariantRequest createFromParcel(Parcel in) {
            return new SetMainCreditVariantRequest(in);
        }

        @Override
        public SetMainCreditVariantRequest[] newArray(int size) {
            return new SetMainCreditVariantRequest[size];
        }
    };
}
