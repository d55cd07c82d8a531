package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Parcel;
import android.os.Parcelable;

import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Повторный запрос состояния перевода СБП, пока сервер отвечает кодом 17 (перевод еще обрабатывается).
 * Ответ - завершенная операция, как у {@link PayRequest}.
 */
public class PingFpsTransferStatusRequest extends PayRequest {
    public static final String URL = "json/pingFpsTransferStatus";

    public PingFpsTransferStatusRequest(long id) {
        super(URL, NetworkConnection.Method.POST, null, null);
        appendParameter("id", id);
    }

    private PingFpsTransferStatusRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<PingFpsTransferStatusRequest> CREATOR = new Parcelable.Creator<PingFpsTransferStatusRequest>() {
        @Override
        public PingFpsTransferStatusRequest createFromParcel(Parcel in) {
            return new PingFpsTransferStatusRequest(in);
        }

        @Override
        public PingFpsTransferStatusRequest[] newArray(int size) {
            return new PingFpsTransferStatusRequest[size];
        }
    };
}
