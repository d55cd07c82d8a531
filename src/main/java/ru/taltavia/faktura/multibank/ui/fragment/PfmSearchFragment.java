/*
 * Searches operations by free text typed into a SearchView in the options menu, combined with a
 * copy of the host's filter. Typed text is debounced through a Handler: each change cancels the
 * pending search message and schedules a new one, while a submitted query is sent with no delay.
 * Text shorter than three characters shows a hint instead of searching. The request listener
 * records the search string of the last result, so the same text is not requested again until the
 * filter changes. A removable period chip shows the filter's name, and collapsing the search field
 * leaves the screen.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.PfmTapeRequest;
import ru.taltavia.faktura.multibank.model.PfmFilter;
import ru.taltavia.faktura.multibank.ui.adapter.OperationAdapter;
import ru.taltavia.faktura.multibank.util.StringUtils;

public class PfmSearchFragment extends OperationsFragment implements MenuItem.OnActionExpandListener,
        Handler.Callback {

    /**
     * Delay in milliseconds between the last keystroke and the search request.
     */
    protected static final long REQUEST_SEARCH_DELAY = 1000l;
    protected static final int MSG_SEARCH = 1;
    /**
     * Minimum length of the untrimmed text before a search is scheduled.
     */
    protected static final int SYMBOLS_FOR_SEARCH = 3;

    private String queryText;
    private SearchView searchView;
    /**
     * The Handler calls back into handleMessage on this fragment, which is where debounced
     * searches actually start.
     */
    protected Handler requestHandler = new Handler(this);
    /**
     * Search string echoed by the last result; text equal to it is not requested again.
     */
    private String lastResultString;
    private FilterItemHolder periodHolder;

    public static PfmSearchFragment newInstance(PfmFilterFragment.Host host) {
        PfmSearchFragment fragment = new PfmSearchFragment();
        Bundle args = new Bundle();
        PfmFilter filter = null;
        if (host != null) {
            // The filter is cloned so edits made in search do not change the host's filter.
            // Without a host, null is stored.
            filter = host.getPfmFilter().clone();
        }
        args.putParcelable("fft_key", filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((OperationAdapter) recyclerView.getAdapter()).setHideTopDivider(true);
        periodHolder = new FilterItemHolder((ViewGroup) view.findViewById(R.id.period),
                filter.getName(), this);
        return view;
    }

    @Override
    public void onClick(final View view) {
        // The clear button drops only the period, then goes through setNewFilter so the label and
        // the last-result marker are reset.
        if (view.getId() == periodHolder.clearBtn.getId()) {
            filter.setPeriod(null, null, null);
            setNewFilter(filter);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void setNewFilter(final PfmFilter filter) {
        // Resetting this lets the same query text run again under the new filter instead of being
        // treated as already shown.
        lastResultString = null;
        this.filter = filter;
        periodHolder.setText(filter.getName());
    }

    @Override
    protected int getEmptyImageId() {
        return R.drawable.search_operations;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_search_operations;
    }

    @Override
    protected void invalidateOptionsMenu() {

    }

    @Override
    protected void setOperationsRequest(boolean newRequest) {
        // An empty query never reaches the parent's request logic.
        if (!TextUtils.isEmpty(queryText) && queryText.length() > 0) {
            super.setOperationsRequest(newRequest);
        }
    }

    @Override
    protected PfmTapeRequest createOperationsRequest() {
        PfmTapeRequest request = super.createOperationsRequest();
        request.addSearchString(queryText);
        request.addListener(new SearchOperationsRequestListener(this, swipeLayout));
        return request;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Any items from the host are removed so only the search menu shows, and the action view
        // is expanded at once to open the field.
        menu.clear();
        inflater.inflate(R.menu.menu_search_with_filter, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) menuItem.getActionView();
        searchView.setQueryHint(getString(R.string.action_search));
        menuItem.setOnActionExpandListener(this);
        menuItem.expandActionView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The listener is installed on every prepare. Submit searches at once, while typing is
        // ignored when the fragment is hidden or detached.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                searchView.clearFocus();
                if (isAdded()) onSearchTextChanged(query, true);
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                if (!isHidden() && isAdded()) {
                    onSearchTextChanged(newText, false);
                }
                return false;
            }
        });
        // When the field's text matches the stored query, the search logic re-runs on it.
        // Otherwise the stored query is put back without submitting, and focus is cleared when it
        // is non-empty.
        if (StringUtils.compare(searchView.getQuery().toString(), queryText)) {
            onSearchTextChanged(searchView.getQuery().toString(), false);
        } else {
            searchView.setQuery(queryText, false);
            if (!TextUtils.isEmpty(queryText)) {
                searchView.clearFocus();
            }
        }
    }

    @Override
    public boolean handleMessage(final Message message) {
        if (message.what == MSG_SEARCH) {
            // Pending requests are cleared before the new search starts; the tag value set on the
            // list is left unexplained here.
            requestList.clear();
            recyclerView.setTag(Integer.valueOf(1));
            setOperationsRequest(true);
            return false;
        }
        return false;
    }

    protected void onSearchTextChanged(String s, boolean now) {
        // The trimmed text is kept for the request, but the length and repeat checks use the raw
        // text; for example, "ab " passes the three-character minimum.
        queryText = s.trim();
        // Cancelling first means only the newest text can fire; shortening below three characters
        // cancels a search still waiting.
        requestHandler.removeMessages(MSG_SEARCH);
        if (s.length() >= SYMBOLS_FOR_SEARCH) {
            if (!s.equals(lastResultString)) {
                // typing is debounced, a submitted query is searched at once
                requestHandler.sendEmptyMessageDelayed(MSG_SEARCH, now ? 0 : REQUEST_SEARCH_DELAY);
                viewState.setProgressShowImmediately();
            } else {
                // Same text as the last result, so no request is made and only the data state is
                // rechecked.
                checkData();
            }
        } else {
            if (now) {
                // A submitted short query shows the hint with the minimum length formatted in,
                // while typing shows the general search hint.
                viewState.setEmptyShowImmediately(getString(R.string.search_hint, SYMBOLS_FOR_SEARCH));
            } else {
                viewState.setEmptyShowImmediately(getString(R.string.pfm_search_hint));
            }
        }
    }

    @Override
    public boolean onMenuItemActionExpand(final MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(final MenuItem item) {
        // Collapsing the search field counts as leaving: pending requests are dropped and back
        // navigation runs.
        requestList.clear();
        onBackPressed();
        return true;
    }

    protected static class SearchOperationsRequestListener extends PfmEndlessFragment.OperationsRequestListener<PfmSearchFragment> {

        SearchOperationsRequestListener(PfmSearchFragment fragment, SwipeRefreshLayout swipeLayout) {
            super(fragment, swipeLayout);
        }

        @Override
        public void setBundle(Bundle data) {
            // The echoed search string is saved before the parent handles the data, so later text
            // changes can be compared with it.
            fragment.lastResultString = data.getString("pfm.srch.s");
            super.setBundle(data);
        }
    }

    protected static class FilterItemHolder {

        ViewGroup itemView;
        TextView textView;
        View clearBtn;

        FilterItemHolder(ViewGroup itemView, String text, View.OnClickListener listener) {
            this.itemView = itemView;
            this.textView = (TextView) itemView.findViewById(R.id.text);
            // The clear button id comes from a different R class than the text view id.
            this.clearBtn = itemView.findViewById(ru.taltavia.faktura.expressbank.R.id.clear_btn);
            this.clearBtn.setOnClickListener(listener);
            setText(text);
        }

        void setText(String text) {
            textView.setText(text);
            // The row is hidden whenever the shown text is empty, including when null is passed.
            itemView.setVisibility(textView.getText().length() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
