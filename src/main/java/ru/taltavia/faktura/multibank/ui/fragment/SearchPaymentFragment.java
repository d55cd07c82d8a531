/*
 * Searches payments on the server from a SearchView in the action bar and opens the form of the
 * chosen payment. onCreateOptionsMenu wires query changes and submits into onSearchTextChanged.
 * getRequest builds a SearchPaymentsRequest whose listener stores the SearchPaymentsResult and its
 * search string before refreshing. The anonymous adapter reads that result and the current query
 * at bind time to draw result rows or a tailored empty message. Collapsing the search view or
 * tapping the empty view leaves the screen, and READ_CONTACTS is softly requested on first
 * creation.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.SearchPaymentsRequest;
import ru.taltavia.faktura.multibank.model.PaymentItem;
import ru.taltavia.faktura.multibank.model.SearchPaymentsResult;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.adapter.SearchByServerAdapter;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.network.request.Request;

/**
 * Экран поиска платежей
 */
public class SearchPaymentFragment extends SearchByServerFragment implements
        MenuItem.OnActionExpandListener, PermissionUtils.Host {

    /**
     * One shared recent-search history of up to 15 entries.
     */
    private static final String RECENT_SEARCH = "recent_search_set";
    /**
     * Replaced on each response; null counts as zero items.
     */
    private SearchPaymentsResult searchResult;
    /**
     * Assigned in onCreateOptionsMenu; until then getSearchString returns an empty string.
     */
    private SearchView searchView;

    public static SearchPaymentFragment newInstance() {
        return new SearchPaymentFragment();
    }

    @Override
    protected Request getRequest(String string) {
        return new SearchPaymentsRequest(string).addListener(new PaymentsRequestListener(this));
    }

    @Override
    protected String getSearchString() {
        // Trimmed so surrounding spaces do not count toward the 3-symbol minimum.
        return searchView == null ? "" : searchView.getQuery().toString().trim();
    }

    @Override
    protected SearchByServerAdapter getAdapter() {
        return new SearchByServerAdapter(this) {
            @Override
            protected int getSearchLength() {
                return getSearchString().length();
            }

            @Override
            protected int getItemSize() {
                return searchResult == null ? 0 : searchResult.size();
            }

            @Override
            protected RecyclerView.ViewHolder getEmptyHolder(ViewGroup parent) {
                return new EmptyViewHolder(inflater.inflate(R.layout.empty_no_btn, parent, false));
            }

            @Override
            protected RecyclerView.ViewHolder getItemHolder(ViewGroup parent) {
                return new PaymentHolder(inflater.inflate(R.layout.item_search_result, parent,
                        false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // View type 2 is a found payment and -1 the empty state; every other type is drawn
                // by the base adapter.
                switch (getItemViewType(position)) {
                    // found payment
                    case 2: {
                        PaymentItem paymentItem = searchResult.get(position);
                        ((PaymentHolder) holder).setData(paymentItem);
                        break;
                    }
                    default:
                        super.onBindViewHolder(holder, position);
                        break;
                    // nothing found
                    case -1: {
                        String searchString = getSearchString();
                        // Fewer than 5 digits gets the INN-specific message: "1234" shows
                        // no_payments_by_inn, while "12345" or "abc" shows no_objects.
                        boolean shortInn =
                                searchString.length() < 5 && TextUtils.isDigitsOnly(searchString);
                        ((EmptyViewHolder) holder).setText(shortInn
                                ? R.string.no_payments_by_inn
                                : R.string.no_objects);
                        break;
                    }
                }
            }

            @Override
            public int getMinSymbolsForSearch() {
                return 3;
            }
        };
    }

    @Override
    protected int getLayout() {
        return R.layout.payment_search_list;
    }

    @Override
    protected int getRecentSize() {
        return 15;
    }

    @Override
    protected String getRecentKey() {
        return RECENT_SEARCH;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Tapping the empty view behaves like collapsing the search, which leaves the screen.
        View empty = viewState.getEmptyView();
        if (empty != null) {
            empty.setOnClickListener(view1 -> onMenuItemActionCollapse(null));
        }
        // Asked only on first creation, not again after the fragment is recreated.
        if (savedInstanceState == null) {
            PermissionUtils.softCheckPermissionWithIgnoringResult(this, Manifest.permission.READ_CONTACTS);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void action() {

    }

    @Override
    public void fillSearch(String s) {
        // submit is false so the query is not submitted, though the text-change listener still
        // runs and triggers a search; dropping focus keeps the keyboard away.
        searchView.setQuery(s, false);
        searchView.clearFocus();
    }

    @Override
    public void onItemClick(Object ob) {
        super.onItemClick(ob);
        searchView.clearFocus();
        // Payments without a form fragment are ignored; otherwise the search screen is replaced by
        // the form with a back arrow shown.
        Fragment formFragment = ((PaymentItem) ob).getFormFragment();
        MainActivity activity = (MainActivity) getActivity();
        if (formFragment != null && activity != null) {
            activity.showArrowIcon();
            activity.replaceLastFragment(formFragment);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Kept so getSearchString, fillSearch and onItemClick can read and change the query.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.action_search_payment));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Submit passes true and plain typing passes false to onSearchTextChanged; returning
            // false leaves SearchView's own handling in place.
            public boolean onQueryTextSubmit(String s) {
                searchView.clearFocus();
                onSearchTextChanged(s, true);
                return false;
            }

            public boolean onQueryTextChange(String s) {
                onSearchTextChanged(s, false);
                return false;
            }
        });
        // Expanded before the listener is attached, so this initial expansion does not reach
        // onMenuItemActionExpand.
        searchItem.expandActionView();
        searchItem.setOnActionExpandListener(this);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Pending entries in requestList are dropped before going back.
        requestList.clear();
        onBackPressed();
        return true;
    }

    @Override
    public String getPermission() {
        return Manifest.permission.READ_CONTACTS;
    }

    @Override
    public int getDeniedText() {
        return R.string.perm_search_contacts;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    protected static class PaymentsRequestListener
            extends InsteadOfContentRequestListener<SearchPaymentFragment> {
        PaymentsRequestListener(SearchPaymentFragment searchFragment) {
            super(searchFragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // lastResultString follows the result's own search string and is null when the bundle
            // has no result.
            fragment.searchResult = bundle
                    .getParcelable("com.ftc.faktura.extra.PaymentsResponse");
            fragment.lastResultString = fragment.searchResult == null
                    ? null : fragment.searchResult.getSearchString();
            fragment.onContentChanged();
        }

        @Override
        public int getType() {
            return 3;
        }
    }

    /**
     * Shows the payment's type and name and stores the item as the row's tag.
     */
    protected static class PaymentHolder extends RecyclerView.ViewHolder {
        TextView type;
        TextView name;

        PaymentHolder(View itemView) {
            super(itemView);

            type = itemView.findViewById(R.id.subtitle);
            name = itemView.findViewById(R.id.title);
        }

        void setData(PaymentItem item) {
            type.setText(item.getTypeName());
            name.setText(item.getName());
            itemView.setTag(item);
        }
    }

    /**
     * Single-text row for the empty state, whose message is chosen in onBindViewHolder.
     */
    protected static class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        EmptyViewHolder(View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.empty_text);
        }

        void setText(@StringRes int resId) {
            text.setText(resId);
        }
    }
}
