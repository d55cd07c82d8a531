/*
 * Builds the common list screen for statement fragments: it inflates a RecyclerView with a linear
 * layout and divider decoration, and wraps it in a ViewState that shows empty and progress states.
 * When nested in a ProductDetailFragment, it reuses that parent's header and picks a deposit empty
 * icon. Subclasses decide whether a SelectPeriod control is added and whether its calendar shows,
 * and they supply the adapter. Each period change clears pending requests and has the subclass
 * queue one for the new dates.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.inner.LastDividerDecoration;
import ru.taltavia.faktura.multibank.ui.view.SelectPeriod;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/**
 * Основа для фрагментов со списками операций по расчетному/картовому/депозитному выписке
 *
 */
public abstract class StatementFragment extends DataDroidFragment implements
        SelectPeriod.OnDateChangedListener {

    protected RecyclerView recyclerView;
    protected LastDividerDecoration dividerDecoration;

    protected SelectPeriod selectPeriod;
    protected ViewState viewState;

    /**
     * Either the parent product header with the period selector appended, or the selector alone;
     * stays null when there is no parent header and statements are not allowed.
     */
    protected View header;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        boolean liteMode = FakturaApp.isLiteMode();

        recyclerView = (RecyclerView) inflater.inflate(R.layout.recycler_view, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        dividerDecoration = new LastDividerDecoration(getContext());
        recyclerView.addItemDecoration(dividerDecoration);

        //для фрагмента со списком операций по вкладке, header фрагмента продукта
        int emptyIconRes = R.drawable.empty_card_acc_statement;
        // Any other parent, or none, leaves header null and keeps the card/account empty icon.
        Fragment productDetail = getParentFragment();
        if (productDetail instanceof ProductDetailFragment) {
            header = ((ProductDetailFragment) productDetail).getHeader();
            // тип продукта 4 — вклад
            if (((ProductDetailFragment) productDetail).product.getProductType() == 4) {
                emptyIconRes = R.drawable.empty_deposit_statement;
            }
        }
        // The icon must be chosen before this call, because it is passed in here.
        viewState = ViewState.getViewStateForNestedRecycler(recyclerView, savedInstanceState,
                emptyIconRes);
        if (liteMode) {
            recyclerView.setBackgroundResource(R.drawable.page_bg_dark);
            viewState.inverseForm(true);
        }

        // если выписка недоступна, показываем пустое состояние
        if (!allowStatement()) {
            viewState.setEmptyShow(R.string.no_operations);
        } else {
            selectPeriod = new SelectPeriod(getContext());
            selectPeriod.setCalendarVisibility(allowPeriod(), false);
            selectPeriod.setOnDateChangedListener(this);
            // A parent header is cast to LinearLayout, so that header must be a LinearLayout for
            // the selector to be appended.
            if (header == null) {
                header = selectPeriod;
            } else {
                ((LinearLayout) header).addView(selectPeriod);
            }
        }
        // The adapter is set after the header is resolved, so getAdapter can read the header
        // field.
        recyclerView.setAdapter(getAdapter());
        return recyclerView;
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    @Override
    public void onDateChanged(Date dateStart, Date dateEnd, String text) {
        // selectPeriod is non-null here: this listener is only registered after the selector is
        // created.
        selectPeriod.hideTotalSum();
        viewState.setProgressAdd();
        // Old queued requests are dropped first, so only the new period's request remains.
        requestList.clear();
        setRequest(dateStart, dateEnd);
    }

    /**
     * @return true, когда доступна выписки
     */
    protected abstract boolean allowStatement();

    /**
     * @return true, когда необходимо показывать кнопки календаря для выбора периода выписки
     */
    protected abstract boolean allowPeriod();

    /**
     * @return адаптер RecyclerView
     */
    protected abstract RecyclerView.Adapter getAdapter();

    /**
     * Сохраняет в очередь запросов в {@link #requestList} необходимый запрос на получение выписки за желаемый период
     *
     * @param dateStart дата начала периода
     * @param dateEnd   дата окончания периода
     */
    protected abstract void setRequest(Date dateStart, Date dateEnd);
}
