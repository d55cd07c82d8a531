package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import org.koin.java.standalone.KoinJavaComponent;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetFinancesRequest;
import ru.taltavia.faktura.multibank.model.BonusTotal;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.ProductsInfo;
import ru.taltavia.faktura.multibank.ui.adapter.AbstractFinancesAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.ObjectsFilterDialog;
import ru.taltavia.faktura.multibank.ui.fragment.abstract_finances_fragment.IAbstractFinancesViewModel;
import ru.taltavia.faktura.multibank.ui.inner.SwipeOpenItemTouchHelper;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsUtils;

/**
 * Базовый список продуктов пользователя (json/getMyFinancesPage): загрузка, обновление свайпом,
 * фильтр закрытых продуктов, переход на детальные страницы.
 */
public abstract class AbstractFinancesFragment extends DataDroidFragment implements
        SwipeRefreshLayout.OnRefreshListener, ObjectsFilterDialog.FilteredData {

    private final IAbstractFinancesViewModel viewModel = KoinJavaComponent.get(IAbstractFinancesViewModel.class);

    protected ProductsInfo productsInfo;
    protected ProductsInfo.TypeMode typeMode;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeLayout;
    protected ViewState viewState;
    protected SwipeOpenItemTouchHelper swipeHelper;
    protected View footer;
    private Double lastBonusBalance;

    @LayoutRes
    protected abstract int getLayout();

    protected abstract AbstractFinancesAdapter getAdapter();

    // Дополняет полученные продукты данными платёжных сервисов телефона
    protected abstract void mergeWithHceInfo();

    // Карта в том виде, как в списке, для шапки детальной страницы
    protected abstract void getCardViewForDetailPage(ViewGroup container, Card card);

    protected ProductsInfo.TypeMode getTypeMode() {
        return ProductsInfo.TypeMode.ALL;
    }

    public boolean showOnlyHiddenProducts() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typeMode = getTypeMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(getLayout(), container, false);
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        viewState = new ViewState(root, savedInstanceState, true);
        swipeLayout = UiUtils.settingSwipeRefreshLayout(root, ru.taltavia.faktura.fab.R.id.content, this);

        if (productsInfo != null) {
            // the list of products already had is shown once the view is there (onViewCreated)
        } else if (savedInstanceState != null && savedInstanceState.containsKey(GetFinancesRequest.BUNDLE_EXTRA_PRODUCT_RESPONSE)) {
            setData(savedInstanceState);
        } else {
            onRefresh();
        }

        // после перевода бонусов баланс карт в списке устарел
        viewModel.bonusBalanceData().observe(getViewLifecycleOwner(), balance -> {
            if (lastBonusBalance != null && !lastBonusBalance.equals(balance)) {
                onRefresh();
            }
            lastBonusBalance = balance;
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (productsInfo != null) {
            updateData();
        }
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    @Override
    public void onRefresh() {
        requestList.clear();
        sendRequest(new GetFinancesRequest(typeMode).addListener(new FinancesRequestListener(this)),
                swipeLayout == null || !swipeLayout.isRefreshing());
    }

    protected void setData(Bundle bundle) {
        productsInfo = bundle.getParcelable(GetFinancesRequest.BUNDLE_EXTRA_PRODUCT_RESPONSE);
        if (productsInfo != null) {
            mergeWithHceInfo();
            if (productsInfo.getAccounts() != null) {
                viewModel.updateAccountsList(productsInfo.getAccounts());
            }
        }
        updateData();
        invalidateOptionsMenu();
    }

    @Override
    public void updateData() {
        AbstractFinancesAdapter adapter = getAdapter();
        recyclerView.setAdapter(adapter);
        if (productsInfo == null) {
            return;
        }
        if (adapter.emptyList()) {
            setViewStateEmptyShow();
        } else {
            setViewStateContentShow();
        }
    }

    protected void setViewStateContentShow() {
        viewState.setContentShow();
    }

    protected void setViewStateEmptyShow() {
        viewState.setEmptyShow(R.string.no_product);
    }

    public BonusTotal getBonusTotalByCard(Card card) {
        return productsInfo == null ? null : productsInfo.getBonusTotalById(card.getLoyaltyId());
    }

    @Override
    protected void addProgress() {
        super.addProgress();
        actionWithFormChangeListener(OnProductChangeListener.ON_SHOW_PROGRESS);
    }

    // Сообщает открытым спискам продуктов о начале/окончании изменения продуктов
    protected void actionWithFormChangeListener(int action) {
        List<Fragment> fragments = getActivityFragments();
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            if (fragment instanceof OnProductChangeListener) {
                if (action == OnProductChangeListener.ON_SHOW_PROGRESS) {
                    ((OnProductChangeListener) fragment).onProductsChangeShowProgress();
                } else if (action == OnProductChangeListener.ON_HIDE_PROGRESS) {
                    ((OnProductChangeListener) fragment).onProductsChangeHideProgress();
                }
            }
        }
    }

    @Override
    public void innerClick(Fragment innerFragment) {
        if (innerFragment instanceof ProductDetailFragment) {
            replaceThisFragmentByDetail(innerFragment);
        } else {
            super.innerClick(innerFragment);
        }
    }

    // Открывает детальную страницу продукта вместо этого списка
    protected void replaceThisFragmentByDetail(Fragment detail) {
        super.innerClick(detail);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (productsInfo != null && productsInfo.hasCloseProducts()) {
            inflater.inflate(R.menu.menu_filter, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.filter_btn) {
            DialogFragment dialog = ObjectsFilterDialog.newInstance(productsInfo.getFilterTypes());
            dialog.setTargetFragment(this, 42);
            showDialog(dialog);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle() {
        setTitle(typeMode.getTitle());
    }

    @Override
    public void onScreenView() {
        String screenName = AnalyticsUtils.getNameByTypeMode(typeMode, showOnlyHiddenProducts());
        if (screenName != null) {
            Analytics.onScreenView(screenName, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(GetFinancesRequest.BUNDLE_EXTRA_PRODUCT_RESPONSE, productsInfo);
        if (swipeHelper != null) {
            swipeHelper.onSaveInstanceState(outState);
        }
    }

    /**
     * Список, который показывает прогресс, пока другой список меняет продукты
     */
    public interface OnProductChangeListener {
        int ON_SHOW_PROGRESS = 1;
        int ON_HIDE_PROGRESS = 2;

        void onProductsChangeShowProgress();

        void onProductsChangeHideProgress();
    }

    protected static class FinancesRequestListener extends InsteadOfContentRequestListener<AbstractFinancesFragment> {

        FinancesRequestListener(AbstractFinancesFragment fragment) {
            super(fragment, fragment.swipeLayout);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.setData(bundle);
        }

        @Override
        protected void removeSwipeRefreshing() {
            super.removeSwipeRefreshing();
            fragment.actionWithFormChangeListener(OnProductChangeListener.ON_HIDE_PROGRESS);
        }
    }
}
