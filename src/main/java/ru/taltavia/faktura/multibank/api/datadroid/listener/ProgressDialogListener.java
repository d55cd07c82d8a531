package ru.taltavia.faktura.multibank.api.datadroid.listener;

import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.ui.view.ProgressDialogViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;

/**
 * Прогресс запроса показывается диалогом поверх контента.
 */
public abstract class ProgressDialogListener<Fragment extends DataDroidFragment>
        extends OverContentRequestListener<Fragment> {

    private final ProgressDialogViewState viewState;

    public ProgressDialogListener(Fragment contex, ProgressDialogViewState viewState) {
        super(contex);
        this.viewState = viewState;
    }

    @Override
    protected ViewStateInterface getViewState() {
        return viewState;
    }

    // диалог прогресса убирается через getViewState(), прогресс самого фрагмента не трогаем
    @Override
    protected void removeSwipeRefreshing() {
    }
}
