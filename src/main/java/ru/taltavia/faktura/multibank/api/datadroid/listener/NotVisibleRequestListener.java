package ru.taltavia.faktura.multibank.api.datadroid.listener;

import android.content.Context;
import android.os.Bundle;

import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public abstract class NotVisibleRequestListener implements RequestListener {
    @Override
    public void onProgress(double progress) {
    }

    @Override
    public void onRequestFinished(Request request, Bundle bundle) {
        setBundle(bundle);
    }

    @Override
    public void onRequestConnectionError(Request request, String error) {
        onError(request);
    }

    @Override
    public void onRequestCustomError(Request request, CustomRequestException exception) {
        onError(request);
    }

    public void onError(Request request) {
    }

    public abstract void setBundle(Bundle bundle);

    @Override
    public Context getContext() {
        return FakturaApp.getContext();
    }

    @Override
    public int getType() {
        return NOT_VISIBLE;
    }
}
