package ru.taltavia.faktura.multibank.api.datadroid.listener;

import android.content.Context;
import android.os.Bundle;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public abstract class OverViewRequestListener<Fragment extends DataDroidFragment>
        extends OverContentRequestListener<Fragment> {

    public OverViewRequestListener(Fragment contex) {
        super(contex);
    }

    @Override
    public void setBundle(Bundle bundle) {
        IView view = getView();
        if (view != null) {
            view.setRequestData(bundle.getString("saved_bundle_data"));
        }
    }

    @Override
    public void onRequestCustomError(Request request, CustomRequestException exception) {
        if (!requestList.contains(request)) {
            return;
        }
        requestList.remove(request);

        IView view = getView();
        int errorId = exception.getErrorCode();
        if (ErrorHandler.textError(errorId)) {
            if (view != null) {
                view.setRequestError(ErrorHandler.getTextError(view.getContext(), errorId,
                        exception.getMessage()));
            }
        } else {
            if (view != null) {
                view.cancelRequest();
            }
            fragment.showCustomErrorDialog(exception, request, getType());
        }
    }

    @Override
    protected void removeSwipeRefreshing() {
        IView view = getView();
        if (view != null) {
            view.cancelRequest();
        }
    }

    @Override
    public int getType() {
        return SPECIAL;
    }

    protected abstract IView getView();

    public interface IView {
        void setRequestData(String dataBundle);

        void setRequestError(String error);

        void cancelRequest();

        Context getContext();
    }
}
