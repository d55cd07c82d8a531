/*
 * Shows only the hidden products of a single product type mode. It acts as a child screen of a
 * FinancesFragment, reached through the target fragment. That parent owns productsInfo and does
 * every visibility, delete and rename change, and this fragment re-reads the parent's data in
 * onCreate and updateData. When the list becomes empty, it either flags an open
 * ProductDetailFragment or leaves the screen.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.List;

import ru.taltavia.faktura.multibank.model.Product;
import ru.taltavia.faktura.multibank.model.ProductsInfo;
import ru.taltavia.faktura.multibank.ui.adapter.AbstractFinancesAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.FinancesAdapter;

public class HiddenFinancesFragment extends MainBlockExpandFragment implements AbstractFinancesFragment.OnProductChangeListener {
    /**
     * Argument key under which the TypeMode enum name is stored; getTypeMode reads it back with
     * the same key.
     */
    public static final String HIDDEN_TYPE_MODE = "hidden_type_mode";

    private FinancesFragment target;

    /**
     * The mode travels as its enum name. The target must be a FinancesFragment, because onCreate
     * casts it without checking.
     */
    public static HiddenFinancesFragment newInstance(View clickedView, ProductsInfo.TypeMode typeMode, Fragment fr) {
        HiddenFinancesFragment f = new HiddenFinancesFragment();
        Bundle args = new Bundle();
        args.putString(HIDDEN_TYPE_MODE, typeMode.name());
        f.setArguments(args);
        f.generateArgs(clickedView);
        f.setTargetFragment(fr, 42);
        return f;
    }

    @Override
    protected AbstractFinancesAdapter getAdapter() {
        return FinancesAdapter.newHiddenProducts(this, productsInfo, typeMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The target is cast before super.onCreate runs. productsInfo is copied from the parent
        // only after super.onCreate has run.
        target = (FinancesFragment) getTargetFragment();
        super.onCreate(savedInstanceState);
        productsInfo = target.productsInfo;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The content view is raised before the base class sets up the view.
        viewState.getContent().bringToFront();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setTitle() {
        setTitle(typeMode.getHiddenTitle());
    }

    /**
     * Left empty, so this screen adds no floating buttons.
     */
    @Override
    protected void checkFloatingButtons() {
    }

    @Override
    protected ProductsInfo.TypeMode getTypeMode() {
        return ProductsInfo.TypeMode.getTypeMode(getArguments().getString(HIDDEN_TYPE_MODE));
    }

    @Override
    public boolean showOnlyHiddenProducts() {
        return true;
    }

    /**
     * Left empty, so the hidden-products screen has no expandable block.
     */
    @Override
    protected void createExpandBlock(View v, Bundle savedInstanceState) {
    }

    /**
     * The edit callbacks from the list are forwarded to the parent, which performs the change and
     * later calls updateData.
     */
    @Override
    public void changeProductVisibility(Product product) {
        target.changeProductVisibility(product);
    }

    @Override
    public void deleteProduct(Product product) {
        target.deleteProduct(product);
    }

    @Override
    public void changeProductName(Product product, String name) {
        target.changeProductName(product, name);
    }

    @Override
    protected boolean productVisibilityChanging() {
        return target.productVisibilityChanging();
    }

    @Override
    public void updateData() {
        // The parent's data is always copied again. The list is only redrawn when the view exists,
        // so a call made while the view is destroyed just stores the data.
        productsInfo = target.productsInfo;
        if (getView() != null) {
            super.updateData();
        }
    }

    @Override
    protected void setViewStateContentShow() {
        // When the list shows content, any detail page is told it is no longer in the one-product
        // state.
        super.setViewStateContentShow();
        searchDetailPage(false);
    }

    @Override
    protected void setViewStateEmptyShow() {
        // When the list empties, the detail page is flagged if one exists. If no detail page is
        // open, there is nothing left to show, so the screen closes.
        if (!searchDetailPage(true)) {
            onBackPressed();
        }
    }

    /**
     * Writes b under "opk_one_prod" into the arguments of the first ProductDetailFragment in the
     * activity, then returns true. Returns false when the fragment list is null or holds no detail
     * fragment.
     */
    protected boolean searchDetailPage(boolean b) {
        List<Fragment> fragments = getActivityFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof ProductDetailFragment) {
                    f.getArguments().putBoolean("opk_one_prod", b);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void updateCardDetail() {
    }

    @Override
    public void onProductsChangeShowProgress() {
        swipeLayout.setRefreshing(true);
        viewState.setProgressAddImmediately();
    }

    @Override
    public void onProductsChangeHideProgress() {
        swipeLayout.setRefreshing(false);
        viewState.setProgressRemove();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The product response entry is removed after the base class saves, so it is never kept in
        // saved state.
        outState.remove("com.ftc.faktura.extra.productResponse");
    }
}
