package ru.taltavia.faktura.multibank.api.datadroid.listener;

import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public abstract class FragmentNotVisibleRequestListener<Fragment extends DataDroidFragment>
        extends FragmentListener<Fragment> {

    public FragmentNotVisibleRequestListener(Fragment contex) {
        super(contex);
    }

    @Override
    public void onRequestConnectionError(Request request, String error) {
        if (!requestList.contains(request)) {
            return;
        }
        requestList.remove(request);
    }

    @Override
    public void onRequestCustomError(Request request, CustomRequestException exception) {
        if (!requestList.contains(request)) {
            return;
        }
        requestList.remove(request);
    }

    @Override
    public int getType() {
        return NOT_VISIBLE;
    }
}
