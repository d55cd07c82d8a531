/*
 * Sends an error stack text to the server together with the instance id and the stored login.
 * getDecryptPushErrorStack builds that text for push decryption failures. It first writes a marker
 * when the instance id or, failing that, the push token is empty, then appends the throwable's
 * text and its stack frames, one per line.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ru.taltavia.faktura.multibank.api.fcm.FcmRegisterHelper;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class LogErrorRequest extends Request {

    public static final String URL = "json/logError";

    public static String getDecryptPushErrorStack(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        // Only the first missing item is reported: when both the instance id and the token are
        // empty, only the instance id marker is written.
        if (TextUtils.isEmpty(Session.getInstanceId())) {
            sb.append("Нет instanceId");
        } else if (TextUtils.isEmpty(FcmRegisterHelper.getRegistrationId())) {
            sb.append("Нет push token");
        }
        // Unwraps only one level: the direct cause, when present, replaces the throwable, and that
        // cause's own cause is not followed.
        Throwable cause = throwable.getCause();
        if (cause != null) {
            throwable = cause;
        }
        // When no marker was written, the text starts with a newline.
        sb.append("\n").append(throwable.toString());
        for (StackTraceElement ste : throwable.getStackTrace()) {
            sb.append("\n").append(ste.toString());
        }
        return sb.toString();
    }

    public LogErrorRequest(String response) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("stack", response);
        appendParameter("instanceId", Session.getInstanceId());
        // The login comes from the "fragment_login" preference, the same key LoginByPinRequest
        // reads, and is null when none is stored.
        appendParameter("user", FakturaApp.getPrefs().getString("fragment_login", null));
    }

    private LogErrorRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LogErrorRequest> CREATOR = new Parcelable.Creator<LogErrorRequest>() {
        public LogErrorRequest createFromParcel(Parcel in) {
            return new LogErrorRequest(in);
        }

        public LogErrorRequest[] newArray(int size) {
            return new LogErrorRequest[size];
        }
    };
}
