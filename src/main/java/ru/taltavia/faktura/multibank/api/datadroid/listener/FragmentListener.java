package ru.taltavia.faktura.multibank.api.datadroid.listener;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public abstract class FragmentListener<Fragment extends DataDroidFragment> implements RequestListener {

    protected Fragment fragment;
    protected List<Request> requestList;

    public FragmentListener(Fragment contex) {
        reattachContext(contex);
    }

    public void reattachContext(DataDroidFragment context) {
        this.fragment = (Fragment) context;
        this.requestList = fragment.getRequestList();
    }

    protected ViewStateInterface getViewState() {
        return fragment.getViewState();
    }

    @Override
    public void onProgress(double progress) {
    }

    @Override
    public void onRequestFinished(Request request, Bundle bundle) {
        if (!requestList.contains(request)) {
            return;
        }
        requestList.remove(request);

        removeSwipeRefreshing();
        if (getType() == OVER_CONTENT && getViewState() != null) {
            getViewState().setProgressRemove();
        }

        setBundle(bundle);
    }

    public abstract void setBundle(Bundle bundle);

    @Override
    public void onRequestConnectionError(Request request, String error) {
        if (!requestList.contains(request)) {
            return;
        }

        if (getViewState() != null) {
            getViewState().progressHide();
        }
        removeSwipeRefreshing();
        if (getType() == INSTEAD_OF_CONTENT && getViewState() instanceof ViewState) {
            ((ViewState) getViewState()).setErrorShow(error);
        } else {
            fragment.showRequestErrorDialog(error, 1);
        }
    }

    @Override
    public void onRequestCustomError(Request request, CustomRequestException exception) {
        onRequestCustomError(request, exception, true);
    }

    private void onRequestCustomError(Request request, CustomRequestException exception, boolean removeRefreshing) {
        if (!requestList.contains(request)) {
            return;
        }
        requestList.remove(request);

        if (getViewState() != null) {
            getViewState().progressHide();
        }
        if (removeRefreshing) {
            removeSwipeRefreshing();
        }
        fragment.showCustomErrorDialog(exception, request, getType());
    }

    protected void removeSwipeRefreshing() {
    }

    @Override
    public Context getContext() {
        return FakturaApp.getContext();
    }
}
