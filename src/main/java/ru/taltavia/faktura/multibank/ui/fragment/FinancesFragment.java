/*
 * Shows the user's visible financial products: accounts, cards, deposits and loans. Tapping an
 * item opens its detail fragment. Swipe actions (hide/show, delete, rename) each send a request.
 * Its ActionListener stops the refresh spinner and rebuilds the options menu when the request
 * finishes, and its setBundle updates the local ProductsInfo and calls updateData. On every
 * setData, the add-product buttons and the list footer are set up before the parent's data
 * handling runs. A card-deletion event from the activity-scoped CardWebViewModel triggers a
 * refresh.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.taltavia.faktura.fab.FloatingActionsMenu;
import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.ChangeProductNameRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.DeleteMPICardRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.ProductVisibilityRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.B2PCard;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.Deposit;
import ru.taltavia.faktura.multibank.model.Loan;
import ru.taltavia.faktura.multibank.model.Product;
import ru.taltavia.faktura.multibank.model.ProductsInfo;
import ru.taltavia.faktura.multibank.model.TotalsInfo;
import ru.taltavia.faktura.multibank.model.creditvariants.IpotekaViewModel;
import ru.taltavia.faktura.multibank.ui.FragmentHelper;
import ru.taltavia.faktura.multibank.ui.TitleInterface;
import ru.taltavia.faktura.multibank.ui.adapter.AbstractFinancesAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.FinancesAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.AddProductModeDialog;
import ru.taltavia.faktura.multibank.ui.dialog.ChangeProductNameDialog;
import ru.taltavia.faktura.multibank.ui.fragment.card_webview.CardWebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.card_webview.CardWebViewModel;
import ru.taltavia.faktura.multibank.ui.inner.FinanceLimitDecoration;
import ru.taltavia.faktura.multibank.ui.inner.SwipeOpenItemTouchHelper;
import ru.taltavia.faktura.multibank.ui.view.TotalBlocksView;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.network.request.Request;

public class FinancesFragment extends AbstractFinancesFragment implements View.OnClickListener, FinancesAdapter.ClickListenerWithProductActions,
    CardWebViewFragment.ReturnCardHost, FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
    /**
     * Multi-option add menu. btnNew stands in for it when only one option is enabled.
     */
    private FloatingActionsMenu menu;
    private FloatingActionButton btnNew;
    protected TotalsInfo totalsInfo;
    protected TotalBlocksView header;
    /**
     * Kept so updateLimitDecoration can remove the old decoration before adding a new one.
     */
    private RecyclerView.ItemDecoration limitDecoration;
    /**
     * Activity-scoped, so other fragments of the same activity see the flag that onClick sets.
     */
    private IpotekaViewModel ipotekaViewModel;

    @Override
    protected AbstractFinancesAdapter getAdapter() {
        // The adapter lists only visible products, using the current header and footer.
        // checkFloatingButtons sets the footer.
        return FinancesAdapter.newVisibleProducts(this, productsInfo, typeMode, header, footer);
    }

    @Override
    protected void mergeWithHceInfo() {
    }

    @Override
    protected void getCardViewForDetailPage(ViewGroup container, Card card) {
        // Inflates a single card item and binds it for the selected bank. Index 0 puts it above
        // any views already in the container.
        final View hostView = LayoutInflater.from(container.getContext()).inflate(R.layout.item_single, container, false);
        new AbstractFinancesAdapter.SingleHolder(hostView, null, false).setCard(card, BanksHelper.getSelectedBankId());
        container.addView(hostView, 0);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any getTypeMode call made during the parent's setup
        // already sees it. With no arguments it stays null and the parent's type mode is used.
        totalsInfo = getArguments() == null ? null : (TotalsInfo) getArguments().getParcelable("saved_bundle_data");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ipotekaViewModel = ViewModelProviders.of(getActivity()).get(IpotekaViewModel.class);
        View rootView = super.onCreateView(inflater, container, savedInstanceState);


        // The instance is stored so it can be swapped out later.
        recyclerView.addItemDecoration(limitDecoration = new FinanceLimitDecoration(getContext()));

        menu = rootView.findViewById(R.id.finance_fab);
        menu.setOnFloatingActionsMenuUpdateListener(this);
        // Both buttons start hidden. checkFloatingButtons decides which one, if either, to show.
        menu.hide();

        btnNew = rootView.findViewById(R.id.btn_new);
        btnNew.setOnClickListener(this);
        btnNew.hide();
        createObserverForDeletinggCard();
        return rootView;
    }

    @Override
    protected ProductsInfo.TypeMode getTypeMode() {
        return totalsInfo == null ? super.getTypeMode() : totalsInfo.getType();
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_finances;
    }

    /**
     * Check enable add product and setup footer.
     */
    protected void checkFloatingButtons() {
        // ids[0] is the number of enabled add options, and ids[1] is the id of the single enabled
        // button inside the menu. For example, {1, id} shows btnNew with that button's icon, while
        // {3, …} shows the full menu instead. With 0 both are hidden and the footer is null.
        // Otherwise the footer is a FAB_SIZE spacer, so the last list item is not covered.
        final int[] ids = AddProductModeDialog.enableAddProduct(typeMode, menu, this);
        if (ids[0] == 1) {
            btnNew.show();
            menu.hide();
            // btnNew takes over the menu button's id, so onClick sends it through
            // AddProductModeDialog.getNextFragment exactly like the menu item.
            btnNew.setId(ids[1]);
            btnNew.setImageDrawable(((com.getbase.floatingactionbutton.FloatingActionButton) menu.findViewById(ids[1])).getDrawable());
        } else if (ids[0] > 1) {
            btnNew.hide();
            menu.show();
        } else {
            btnNew.hide();
            menu.hide();
        }
        footer = ids[0] > 0 ? UiUtils.getSpace(getContext(), Metrics.FAB_SIZE) : null;
    }

    /**
     * Base listener for the swipe-action requests. On completion it stops the spinner, rebuilds
     * the options menu so the filter button is enabled again, and calls
     * actionWithFormChangeListener(2).
     */
    protected static abstract class ActionListener extends OverContentRequestListener<FinancesFragment> {
        ActionListener(FinancesFragment bundleListener) {
            super(bundleListener);
        }

        @Override
        protected void removeSwipeRefreshing() {
            super.removeSwipeRefreshing();
            fragment.swipeLayout.setRefreshing(false);
            fragment.invalidateOptionsMenu();
            fragment.actionWithFormChangeListener(2);
        }

    }

    @Override
    protected void setData(Bundle bundle) {
        // Runs first so the footer and buttons are current before the parent's setData.
        checkFloatingButtons();
        super.setData(bundle);
        // The swipe helper is recreated for each new data set, from the same bundle.
        swipeHelper = SwipeOpenItemTouchHelper.createOperationActionsHelper(recyclerView, bundle);
        updateCardDetail();
    }

    protected void updateCardDetail() {
        // Only the ALL and ACCOUNTS modes contain accounts. An open CardDetailFragment gets a
        // fresh Account object, looked up by the account id it already shows.
        if (productsInfo != null && (typeMode == ProductsInfo.TypeMode.ALL || typeMode == ProductsInfo.TypeMode.ACCOUNTS)) {
            CardDetailFragment fragment = FragmentHelper.getCardDetailFragment(getActivity());
            // Skips a detail fragment that is no longer attached to an activity.
            if (fragment != null && fragment.getActivity() != null) {
                Account account = productsInfo.getAccountById(fragment.getAccountId());
                fragment.updateArgumentObjects(account, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        menu.collapse();
        // The flag is true only for the mortgage button and is cleared by any other button. The
        // shared model therefore always reflects the last choice.
        ipotekaViewModel.setOpenIpotekaEnabled(v.getId() == R.id.open_ipoteka);
        Fragment fragment = AddProductModeDialog.getNextFragment(v.getId());
        // In express mode the credit button also opens the credit products list.
        if (v.getId() == R.id.open_credit && FakturaApp.isExpress()) {
            innerClick(CreditProductsFragment.newInstanceUrlVariants(0L, false));
        }
        if (null != fragment) {
            innerClick(fragment);
        }
    }

    @Override
    public void onMenuExpanded() {
        // The menu accepts clicks only while expanded. Collapsing removes both the listener and
        // clickability.
        menu.setOnClickListener(this);
    }

    @Override
    public void onMenuCollapsed() {
        menu.setOnClickListener(null);
        menu.setClickable(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Collapses the add menu before any options item is handled.
        menu.collapse();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void addOtherCard(B2PCard card, int bankId) {
        // Ignores its arguments and just reloads the list.
        updateData();
    }

    @Override
    public void onAccountClick(Account account) {
        innerClick(AccountDetailFragment.newInstance(account, this));
    }

    @Override
    public void onCardClick(Card card) {
        innerClick(CardDetailFragment.newInstance(card, getBonusTotalByCard(card), this));
    }

    @Override
    public void onDepositClick(Deposit deposit, int position) {
        innerClick(DepositDetailFragment.newInstance(deposit, position, this));
    }

    @Override
    public void onLoanClick(Loan loan) {
        innerClick(LoanDetailFragment.newInstance(loan, this));
    }

    @Override
    public void onHiddenProductsClick(View v, ProductsInfo.TypeMode type) {
        // Hidden products are pushed with addToBackStack rather than innerClick.
        addToBackStack(HiddenFinancesFragment.newInstance(v, type, this), null);
    }

    @Override
    public void updateLimitDecoration() {
        // RecyclerView throws if decorations change during layout, so the update is skipped then.
        if (recyclerView.isComputingLayout()) {
            return;
        }
        if (null != limitDecoration) {
            recyclerView.removeItemDecoration(limitDecoration);
        }
        recyclerView.addItemDecoration(limitDecoration = new FinanceLimitDecoration(getContext()));
    }

    @Override
    public void changeProductVisibility(final Product product) {
        swipeLayout.setRefreshing(true);
        // Sends the product id and its current hidden flag. The reply bundle carries the parent
        // id, the product id and the new visibility under "saved_bundle_data".
        sendRequest(new ProductVisibilityRequest(product.getProductId(), product.isHidden()).addListener(new ActionListener(this) {
            @Override
            public void setBundle(Bundle bundle) {
                fragment.productVisibilityChanged(bundle.getString("parent_pr_id"),
                        bundle.getString("pr_id"),
                        bundle.getBoolean("saved_bundle_data"));
            }
        }));
        // Rebuilds the menu now, so onPrepareOptionsMenu disables the filter button while the
        // spinner runs.
        invalidateOptionsMenu();
    }

    protected void productVisibilityChanged(String parentId, String productId, boolean show) {
        if (null != productsInfo) {
            Product parentProduct = productsInfo.getProductById(parentId);
            Product product = productsInfo.getProductById(productId);
            if (null != parentProduct) {
                // show == true means not hidden. The parent and the product are each updated only
                // if found, and nothing happens without productsInfo.
                parentProduct.setHidden(!show);
            }
            if (null != product) {
                product.setHidden(!show);
            }
            updateData();
        }
    }

    @Override
    public void deleteProduct(final Product product) {
        swipeLayout.setRefreshing(true);
        sendRequest(new DeleteMPICardRequest(product.getId()).addListener(new ActionListener(this) {
            @Override
            public void setBundle(Bundle bundle) {
                // Only a B2PCard is removed from the local b2p list. Any other product is simply
                // reloaded through updateData.
                if (null != productsInfo.getB2pCards() && product instanceof B2PCard) {
                    productsInfo.getB2pCards().remove(product);
                }
                updateData();
            }
        }));
    }

    @Override
    public void changeProductName(final Product product, final String name) {
        // A null or empty name opens the rename dialog instead of sending a request.
        if (TextUtils.isEmpty(name)) {
            showDialog(ChangeProductNameDialog.newInstance(product, this));
        } else {
            swipeLayout.setRefreshing(true);
            sendRequest(new ChangeProductNameRequest(product.getProductId(), name).addListener(new ActionListener(this) {
                @Override
                public void setBundle(Bundle bundle) {
                    // The new name is set locally only after the request succeeds. The top
                    // back-stack fragment then refreshes its title so an open detail screen shows
                    // the new name. Here this.fragment is the listener's own reference to this
                    // screen.
                    product.setName(name);
                    updateData();
                    final Fragment fragment = FragmentHelper.getLastInBackStack(this.fragment.getActivity());
                    if (fragment instanceof TitleInterface) {
                        ((TitleInterface) fragment).setTitle();
                    }
                }
            }));
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem filterBtn = menu.findItem(R.id.filter_btn);
        if (null != filterBtn) {
            // Filtering is disabled while a refresh is in progress.
            filterBtn.setEnabled(!swipeLayout.isRefreshing());
        }
    }

    protected boolean productVisibilityChanging() {
        // True if requestList holds any ProductVisibilityRequest that has not returned with an
        // error.
        for (Request request : requestList) {
            if (!request.isReturnWithError() && request instanceof ProductVisibilityRequest) {
                return true;
            }
        }
        return false;
    }

    private void createObserverForDeletinggCard() {
        // The fragment is the lifecycle owner, and each deletion event triggers onRefresh.
        ViewModelProviders.of(getActivity()).get(CardWebViewModel.class).getEventDeletingCard().observe(this, unit -> {
            FakturaApp.crashlytics.log("DROID-10744 FinancesFragment createObserverForDeletinggCard");
            onRefresh();
        });
    }


}
