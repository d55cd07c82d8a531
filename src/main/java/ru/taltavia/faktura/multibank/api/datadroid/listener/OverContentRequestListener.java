package ru.taltavia.faktura.multibank.api.datadroid.listener;

import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;

public abstract class OverContentRequestListener<Fragment extends DataDroidFragment> extends FragmentListener<Fragment> {

    public OverContentRequestListener(Fragment contex) {
        super(contex);
    }

    @Override
    public int getType() {
        return OVER_CONTENT;
    }

    @Override
    protected void removeSwipeRefreshing() {
        if (fragment.getViewState() != null) {
            fragment.getViewState().setProgressRemove();
        }
    }
}
