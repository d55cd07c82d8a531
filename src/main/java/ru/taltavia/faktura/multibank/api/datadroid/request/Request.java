package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Parcel;

import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Базовый запрос приложения к серверу банка.
 */
public abstract class Request extends ru.taltavia.faktura.network.request.Request {

    protected Request(String url, NetworkConnection.Method method) {
        super(url, method);
    }

    protected Request(boolean isNeedProdUrl, String url, NetworkConnection.Method method) {
        super(isNeedProdUrl, url, method);
    }

    protected Request(Parcel in) {
        super(in);
    }
}
