/*
 * Shows news items in a swipe-to-refresh list, taking them first from saved state, then from the
 * fragment arguments, then from the database helper. A pull to refresh sends a network request
 * whose listener reloads the items from the database and rebuilds the adapter. setData switches
 * the view state between the empty message and the list. Tapping an item opens a popup over the
 * whole list, and the shared items field is what gets saved, shown and passed to that popup.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.NotVisibleRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.RssRequest;
import ru.taltavia.faktura.multibank.api.db.RssDbHelper;
import ru.taltavia.faktura.multibank.model.RSSItem;
import ru.taltavia.faktura.multibank.ui.adapter.RssAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.RssPopup;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;

public class RssFragment extends BeforeLoginDataDroidFragment implements SwipeRefreshLayout.OnRefreshListener, RssAdapter.ClickListener {
    private static final String RSS_ITEMS_KEY = "rss_items_key";
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView list;
    private ArrayList<RSSItem> items;
    private ViewState viewState;
    private RssDbHelper dbHelper = RssDbHelper.getInstance();

    public static RssFragment newInstance(final ArrayList<RSSItem> items) {
        RssFragment fragment = new RssFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(RSS_ITEMS_KEY, items);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments without a null check, so it throws when the fragment has no arguments;
     * onCreateView checks for arguments before calling it.
     */
    public ArrayList<RSSItem> getItems() {
        return getArguments().getParcelableArrayList(RSS_ITEMS_KEY);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swipe_recycler, container, false);

        viewState = new ViewState(view, savedInstanceState, false, R.drawable.empty_news);

        list = view.findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        // Saved state wins over the arguments, so a recreated fragment keeps the list it last
        // showed, including items loaded by a refresh.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList(RSS_ITEMS_KEY);
        } else if (getArguments() != null) {
            items = getItems();
        } else {
            items = dbHelper.getMessages();
        }
        // Must run after list and viewState are set, because setData attaches the adapter to list
        // and updates viewState.
        setData();

        // swipeLayout is assigned only here, and both listener callbacks use it to stop the
        // refresh spinner.
        swipeLayout = UiUtils.settingSwipeRefreshLayout(view, ru.taltavia.faktura.fab.R.id.content, this);
        return view;
    }

    @Override
    public void onRefresh() {
        setRequest();
    }

    public void setRequest() {
        Request request = new RssRequest();
        request.addListener(new RssRequestListener());
        requestManager.execute(request);
        // The request is also recorded in requestList, which belongs to the base fragment.
        requestList.add(request);
    }

    @Override
    public void setTitle() {
        setTitle(R.string.news);
    }

    protected class RssRequestListener extends NotVisibleRequestListener {

        /**
         * The response bundle is not read; the items are reread from dbHelper and the list is
         * rebuilt from them.
         */
        @Override
        public void setBundle(Bundle bundle) {
            swipeLayout.setRefreshing(false);
            items = dbHelper.getMessages();

            setData();
        }

        @Override
        public void onError(Request request) {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Builds a new adapter on every call instead of updating the old one; a count of 0 shows the
     * empty state with the no_news text.
     */
    private void setData() {
        RssAdapter adapter = new RssAdapter(items, this);
        list.setAdapter(adapter);
        if (adapter.getItemCount() == 0) {
            viewState.setEmptyShow(R.string.no_news);
        } else {
            viewState.setContentShow();
        }
    }

    public void updateList(final RSSItem item) {
        // The list is refreshed only when the item is among the current items (matched by equals),
        // and then the whole list is redrawn.
        if (items.contains(item)) {
            list.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current items, so a list replaced by a refresh survives recreation.
        outState.putParcelableArrayList(RSS_ITEMS_KEY, items);
    }

    @Override
    public void onRssClick(final RSSItem item, final int position) {
        // Returns early while a dialog tagged "up" is showing, so two quick taps do not open two
        // popups.
        if (getActivity().getSupportFragmentManager().findFragmentByTag("up") != null)
            return;

        // The popup gets the full list and the tapped position, not just the item, with this
        // fragment as target under request code 42.
        DialogFragment dialog = RssPopup.newInstance(items, position);
        dialog.setTargetFragment(this, 42);
        dialog.show(getActivity().getSupportFragmentManager(), "up");
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_news", null);
    }
}
