package ru.taltavia.faktura.multibank.api.datadroid.listener;

import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.network.request.Request;

/**
 * Данные показываются в части контента (например, история операций на главной):
 * прогресс и ошибка - в собственном {@link ViewState} этой части.
 */
public abstract class PartOfContentRequestListener<Fragment extends DataDroidFragment>
        extends FragmentListener<Fragment> {

    public PartOfContentRequestListener(Fragment contex) {
        super(contex);
    }

    @Override
    protected abstract ViewState getViewState();

    @Override
    public void onRequestConnectionError(Request request, String error) {
        if (!requestList.contains(request)) {
            return;
        }
        getViewState().setErrorShow(error);
    }

    @Override
    public int getType() {
        return PART_OF_CONTENT;
    }
}
