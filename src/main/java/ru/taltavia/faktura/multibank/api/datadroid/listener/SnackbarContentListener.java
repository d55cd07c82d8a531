package ru.taltavia.faktura.multibank.api.datadroid.listener;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

/**
 * Запрос, не привязанный к экрану: ошибка показывается снэкбаром поверх текущего контента.
 */
public abstract class SnackbarContentListener implements RequestListener {

    protected FragmentActivity getActivity() {
        return FakturaApp.getInstance().getCurrentBaseActivity();
    }

    public abstract void setBundle(Bundle bundle);

    @Override
    public void onRequestFinished(Request request, Bundle bundle) {
        setBundle(bundle);
    }

    @Override
    public void onRequestConnectionError(Request request, String message) {
        showError(message);
    }

    @Override
    public void onRequestCustomError(Request request, CustomRequestException e) {
        showError(ErrorHandler.getTextError(getActivity(), e.getErrorCode(), e.getMessage()));
    }

    private void showError(String message) {
        FragmentActivity activity = getActivity();
        if (activity != null && message != null) {
            Snackbar.make(activity.findViewById(R.id.content_frame), message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onProgress(double progress) {
    }

    @Override
    public Context getContext() {
        return FakturaApp.getContext();
    }

    @Override
    public int getType() {
        return OVER_CONTENT;
    }
}
