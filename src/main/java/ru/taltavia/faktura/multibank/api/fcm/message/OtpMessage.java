/*
 * Represents a push message carrying an encrypted one-time password tied to a numeric request id.
 * The constructor decrypts the password with KeyStoreClient, using the message id and key, and
 * parses the request id. isSendByOtherWay then tries to deliver the message without showing it:
 * first to a matching in-progress request, otherwise to a confirm dialog through a local
 * broadcast. The parcel layout is the base fields, then otp, then reqRef.
 */
package ru.taltavia.faktura.multibank.api.fcm.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.taltavia.faktura.multibank.api.datadroid.RequestManager;
import ru.taltavia.faktura.multibank.ui.FragmentHelper;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.security.KeyStoreClient;

public class OtpMessage extends EncryptedMessage {

    public static final Creator<OtpMessage> CREATOR = new Creator<OtpMessage>() {
        public OtpMessage createFromParcel(Parcel in) {
            return new OtpMessage(in);
        }

        public OtpMessage[] newArray(int size) {
            return new OtpMessage[size];
        }
    };
    /**
     * Bundle key under which the message is attached to the in-progress request.
     */
    public static final String OTP_KEY = "otp_key";

    private String otp;
    private int reqRef;


    /**
     * Constructor for JSON message
     *
     * @param id            id for given message
     * @param key           message key for decryption
     * @param encryptedText Encrypted text of the message
     * @param encryptedOtp  Encrypted One time password
     * @param reqRefStr     id of the request the password belongs to
     * @param deepLink      deep link of the message
     */
    protected OtpMessage(
            String id, String key, String encryptedText, String encryptedOtp,
            String reqRefStr, String deepLink) throws DataException {
        super(id, key, encryptedText, deepLink);

        // The decrypted password is kept in plain form and is also written to parcels.
        otp = KeyStoreClient.decryptMessage(id, key, encryptedOtp);
        // A null reqRefStr gives 0, and 0 is also the fallback passed to NumberUtils.parseInt. For
        // example, "42" becomes 42.
        reqRef = reqRefStr != null ? NumberUtils.parseInt(reqRefStr, 0) : 0;
    }

    @Override
    public boolean isSendByOtherWay() {
        // A request still in progress with this id receives the message through its bundle. The
        // bundle is created first if the request has none, so the message is not lost.
        Request request = RequestManager.from().getRequestInProgressById(reqRef);
        if (request != null) {
            Bundle bundle = request.getBundle();
            if (bundle == null) {
                bundle = new Bundle();
                request.setBundle(bundle);
            }
            bundle.putParcelable(OTP_KEY, this);
            return true;
        } else {
            // With no live request, the message is broadcast only if FragmentHelper reports a
            // confirm dialog for this reqRef in the current activity. Returning false means
            // neither path took the message.
            FakturaApp fakturaApp = FakturaApp.getInstance();
            if (FragmentHelper.checkConfirmDialog(fakturaApp.getCurrentBaseActivity(), reqRef)) {
                Intent intent = new Intent("p_c_d").putExtra(MESSAGE_TAG, this);
                LocalBroadcastManager.getInstance(fakturaApp).sendBroadcast(intent);
                return true;
            }
        }
        return false;
    }

    public String getOtp() {
        return otp;
    }

    public int getReqRef() {
        return reqRef;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Base fields come first. OtpMessage(Parcel) reads otp and then reqRef in the same order.
        super.writeToParcel(out, flags);
        out.writeString(otp);
        out.writeInt(reqRef);
    }

    protected OtpMessage(Parcel in) {
        super(in);
        otp = in.readString();
        reqRef = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
