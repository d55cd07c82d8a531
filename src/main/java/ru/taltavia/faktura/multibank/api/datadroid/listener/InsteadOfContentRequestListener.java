package ru.taltavia.faktura.multibank.api.datadroid.listener;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;

public abstract class InsteadOfContentRequestListener<Fragment extends DataDroidFragment>
        extends FragmentListener<Fragment> {

    private SwipeRefreshLayout swipeRefreshLayout;

    public InsteadOfContentRequestListener(Fragment contex,
                                           SwipeRefreshLayout swipeRefreshLayout) {
        super(contex);
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    protected void removeSwipeRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public int getType() {
        return INSTEAD_OF_CONTENT;
    }
}
