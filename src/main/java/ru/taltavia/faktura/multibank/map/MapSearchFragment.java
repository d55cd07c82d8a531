/*
 * Shows a search field in the action bar over a list that mixes locally filtered input points with
 * places from a network request, and hands a chosen item back to the target fragment. Arguments
 * from newInstance carry the points, the user location and the starting query: onCreateView reads
 * the first two and onCreateOptionsMenu puts the query into the SearchView. Each query change of
 * at least MIN_COUNT characters clears requestList, sends a new places request and filters the
 * points word by word, while PlacesListener fills in remote results only if they still match the
 * current query. checkState picks hint, "no objects" or content with or without progress, and
 * closeFragment pops this screen and shows the target again.
 */
package ru.taltavia.faktura.multibank.map;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.NotVisibleRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetGooglePlaces;
import ru.taltavia.faktura.multibank.ui.adapter.PlacesAdapter;
import ru.taltavia.faktura.multibank.ui.fragment.BeforeLoginDataDroidFragment;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.network.request.Request;

public class MapSearchFragment extends BeforeLoginDataDroidFragment implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener, AdapterView.OnItemClickListener {

    /**
     * Queries shorter than this send nothing and show the hint: "ab" (2 characters) does not
     * search, "abc" (3) does.
     */
    public static final int MIN_COUNT = 3;
    private static final String SEARCH_STRING_KEY = "my_search_substring_key";
    private static final String MY_LOCATION_KEY = "my_location_key";

    private ViewState viewState;
    private PlacesAdapter adapter;
    private SearchView searchView;
    private View searchHint;
    private List<InputPoint> sourcePoints;
    private Location userLocation;

    /**
     * The three values are read back from the arguments in onCreateView and onCreateOptionsMenu,
     * so they survive re-creation of the fragment.
     */
    public static MapSearchFragment newInstance(ArrayList<InputPoint> points, Location userLocation, String searchText) {
        MapSearchFragment fragment = new MapSearchFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("saved_bundle_data", points);
        args.putParcelable(MY_LOCATION_KEY, userLocation);
        args.putString(SEARCH_STRING_KEY, searchText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle arg = getArguments();
        // May be null when no points were passed; onQueryTextChange then skips local filtering and
        // the list holds only remote places.
        sourcePoints = arg.getParcelableArrayList("saved_bundle_data");
        userLocation = arg.getParcelable(MY_LOCATION_KEY);
        View view = inflater.inflate(R.layout.map_search_list, container, false);
        viewState = new ViewState(view, savedInstanceState, false, R.drawable.atm_search);
        // The hint sits inside the empty view, so checkState toggles it separately from the empty
        // message.
        searchHint = viewState.getEmptyView().findViewById(R.id.search_hint);

        ListView listView = ((ListView) viewState.getContent());
        listView.setOnItemClickListener(this);
        // The adapter starts with no data; setPoints and setPlaceObjects fill its two sources
        // independently.
        adapter = new PlacesAdapter(getContext(), null);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The query is stored in the target before the item is passed on, so the target keeps the
        // search text; without a SearchInterface target the click is ignored and this screen stays
        // open.
        SearchInterface fragment = saveSearchSubstring();
        if (fragment == null) return;
        fragment.onItemClick(parent.getAdapter().getItem(position));
        closeFragment();
    }

    /**
     * Returns null when the target is not a SearchInterface; relies on searchView, which only
     * exists once onCreateOptionsMenu has run.
     */
    private SearchInterface saveSearchSubstring() {
        Fragment fragment = getTargetFragment();
        if (!(fragment instanceof SearchInterface)) return null;
        SearchInterface targetFragment = (SearchInterface) fragment;
        targetFragment.setSearchString(searchView.getQuery().toString());
        return targetFragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu so only the search action is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) menuItem.getActionView();
        searchView.setQueryHint(getString(R.string.action_search));
        searchView.setOnQueryTextListener(this);
        // The text listener is already attached, so setting the saved query runs onQueryTextChange
        // and a saved query of MIN_COUNT or more characters is searched at once; false means it is
        // not submitted. The expand listener is attached last, so this setup never reaches
        // onMenuItemActionCollapse.
        menuItem.expandActionView();
        String text = getArguments().getString(SEARCH_STRING_KEY);
        searchView.setQuery(text, false);
        menuItem.setOnActionExpandListener(this);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing the search action closes the whole search screen.
        closeFragment();
        return true;
    }

    /**
     * Pops this fragment synchronously, then shows the target and tells it to become visible;
     * without an activity nothing happens.
     */
    private void closeFragment() {
        if (getActivity() == null) return;
        Fragment targetFragment = getTargetFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStackImmediate();
        fm.beginTransaction().show(targetFragment).commit();
        if (targetFragment instanceof SearchInterface) {
            ((SearchInterface) targetFragment).changeVisibility(true);
        }
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only stores the query in the target; returning false leaves SearchView's
        // default handling in place.
        saveSearchSubstring();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (!TextUtils.isEmpty(query) && query.length() >= MIN_COUNT) {
            // Older requests stop being tracked, so progress reflects only the newest one; their
            // late results are still discarded by the query check in PlacesListener.
            requestList.clear();
            sendRequest(new GetGooglePlaces(query, userLocation).addListener(new PlacesListener()));
            // Remote places for the previous query are dropped until the new response arrives.
            adapter.setPlaceObjects(null);
            List<InputPoint> filteredPoints = null;
            if (sourcePoints != null) {
                filteredPoints = new ArrayList<>();
                // Every word must occur in the name or the address. For "main atm" the words are
                // ["main","atm"]; a point named "ATM 5" at "Main St" matches both, count 2 >= 2,
                // and is kept. Empty pieces from repeated spaces match every point.
                String[] words = query.toLowerCase().split(" ");
                for (InputPoint point : sourcePoints) {
                    int count = 0;
                    for (String word : words) {
                        if (point.getName().toLowerCase().contains(word) ||
                                point.getAddress().toLowerCase().contains(word)) {
                            count++;
                        }
                    }
                    // count can never exceed words.length, so this means all words matched.
                    if (count >= words.length) {
                        filteredPoints.add(point);
                    }
                }
            }
            adapter.setPoints(filteredPoints);
            adapter.notifyDataSetChanged();
            checkState();
            return false;
        }
        // Shorter text sends nothing and leaves the adapter as it is; checkState shows the empty
        // view with the hint.
        checkState();
        return false;
    }

    /**
     * Short or empty query gives the hint; otherwise content shows if there is data or a pending
     * request, with progress only while a request is pending, else the "no objects" message.
     */
    private void checkState() {
        String text = searchView.getQuery().toString();
        if (TextUtils.isEmpty(text) || text.length() < MIN_COUNT) {
            viewState.setEmptyShow(R.string.empty);
            searchHint.setVisibility(View.VISIBLE);
        } else {
            if (adapter.getCount() != 0 || !requestList.isEmpty()) {
                viewState.emptyHide();
                viewState.contentShow();
                if (requestList.isEmpty()) {
                    viewState.progressHide();
                } else {
                    viewState.progressShow();
                }
                searchHint.setVisibility(View.GONE);
            } else {
                viewState.setEmptyShow(R.string.no_objects);
                searchHint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tracks the places requests kept in requestList, which checkState uses to decide on progress.
     */
    protected class PlacesListener extends NotVisibleRequestListener {
        @Override
        public void setBundle(Bundle resultData) {
            // Results are applied only if their search text equals the current query and the views
            // still exist, so answers to older queries are ignored; checkState runs either way.
            String searchText = resultData.getString("com.ftc.faktura.extra.searchSubstring");
            if (searchText != null && getActivity() != null &&
                    searchView != null && searchText.equals(searchView.getQuery().toString())) {
                adapter.setPlaceObjects(resultData.
                        <PlaceObject>getParcelableArrayList("saved_bundle_data"));
                adapter.notifyDataSetChanged();
            }
            checkState();
        }

        @Override
        public void onRequestFinished(Request request, Bundle resultData) {
            // Dropping the request first lets a later checkState stop counting it as pending.
            requestList.remove(request);
            super.onRequestFinished(request, resultData);
        }

        @Override
        public void onError(Request request) {
            // An error brings no places; recomputing the state shows "no objects" unless local
            // points matched.
            requestList.remove(request);
            checkState();
        }
    }

    /**
     * Contract the target fragment must implement to receive the query, the chosen item and the
     * signal to become visible again.
     */
    public interface SearchInterface {
        void changeVisibility(boolean visible);

        void onItemClick(Object object);

        void setSearchString(String searchString);
    }
}
