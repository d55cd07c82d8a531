/*
 * Shows the list of discounts from the local database and, on a row click, reveals an embedded map
 * filtered to that discount. onCreateView may wipe the cached tables on a fresh start when
 * GetDiscounts says a refresh is due. It then tries setData(true), and if the database has no list
 * it sends a GetDiscounts request whose listener calls setData(false). Back presses go first to
 * the map fragment, then hide the map frame; search, route and item calls from the map side are
 * forwarded to the child DiscountMapFragment.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetDiscounts;
import ru.taltavia.faktura.multibank.api.db.DiscountsDbHelper;
import ru.taltavia.faktura.multibank.map.DiscountMapFragment;
import ru.taltavia.faktura.multibank.map.Filter;
import ru.taltavia.faktura.multibank.map.MapSearchFragment;
import ru.taltavia.faktura.multibank.map.RouteFragment;
import ru.taltavia.faktura.multibank.model.Discount;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.adapter.DiscountsAdapter;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

/**
 * Скидки
 *
 * Экран с списком скидок. При клике на скидку открывается карта
 * с её адресами.
 */
public class DiscountsFragment extends BeforeLoginDataDroidFragment implements BackInterface,
        RouteFragment.RouteListener, AdapterView.OnItemClickListener, MapSearchFragment.SearchInterface {

    private ViewState viewState;
    private ListView listView;
    private View mapFrame;
    private DiscountMapFragment mapFragment;
    /**
     * Backs the adapter; onItemClick indexes into it, so it must stay the list given to the
     * current adapter.
     */
    private List<Discount> discounts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discounts, container, false);
        viewState = new ViewState(view, savedInstanceState, true);
        listView = (ListView) viewState.getContent();
        listView.setOnItemClickListener(this);

        // The wipe happens only on a fresh creation, not on a state restore, so a rotation keeps
        // the cached discounts.
        if (savedInstanceState == null && GetDiscounts.checkNeedRequest()) {
            DiscountsDbHelper.getInstance().clearTables();
        }

        mapFrame = view.findViewById(R.id.map_frame);
        mapFragment = (DiscountMapFragment)
                getChildFragmentManager().findFragmentById(R.id.map_fragment);

        // A false result means nothing is cached yet, so data is requested; passing true keeps the
        // empty message hidden while loading.
        if (!setData(true)) {
            sendRequest(new GetDiscounts().addListener(new DiscountsRequestListener(this)));
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        changeVisibility(true);

        // Position 0 passes a null name to the filter; any other position takes the discount's
        // name. An id of -1 becomes an empty string, while e.g. 42 becomes "42".
        String org = position > 0 ? discounts.get(position).getName() : null;
        String organization = id != -1 ? "" + id : "";
        Filter filter = new Filter(org, organization);
        mapFragment.updatePoints(filter);
    }

    @Override
    public boolean customBackBehaviour() {
        // The map fragment's own back handling wins; next, a visible map is closed and the list
        // title restored; false lets the caller do the default back action.
        if (mapFragment.customBackBehaviour())
            return true;

        if (mapFrame.getVisibility() == View.VISIBLE) {
            changeVisibility(false);
            setTitle();
            return true;
        }

        return false;
    }

    /**
     * Returns false when the database yields no list. The empty-state message is shown only after
     * a request has completed (isInitial false), not on first display.
     */
    private boolean setData(boolean isInitial) {
        discounts = DiscountsDbHelper.getDiscounts();

        if (discounts == null) {
            if (!isInitial)
                viewState.setEmptyShow(R.string.no_rates);
            return false;
        }

        DiscountsAdapter discountsAdapter = new DiscountsAdapter(getContext(), discounts);
        listView.setAdapter(discountsAdapter);
        viewState.setContentShow();
        return true;
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.discounts);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_discount", null);
    }

    @Override
    public void sendRouteToRequest(LatLng to) {
        mapFragment.sendRouteToRequest(to);
    }

    @Override
    public void setSearchString(String searchString) {
        mapFragment.setSearchString(searchString);
    }

    @Override
    public void changeVisibility(boolean showRoute) {
        // Assumes the host activity is MainActivity; the toolbar icon switches to an arrow while
        // the map is shown and back to the hamburger when hidden.
        MainActivity activity = (MainActivity) getActivity();
        if (showRoute) {
            activity.showArrowIcon();
            mapFrame.setVisibility(View.VISIBLE);
        } else {
            activity.showHamburgerIcon();
            mapFrame.setVisibility(View.GONE);
        }
        // Keeps the child map fragment's state in step with the frame visibility.
        mapFragment.changeVisibility(showRoute);
    }

    @Override
    public void onItemClick(Object item) {
        mapFragment.onItemClick(item);
    }

    /**
     * Static nested listener that reaches the fragment through the base class field instead of an
     * implicit outer reference.
     */
    protected static class DiscountsRequestListener extends
            InsteadOfContentRequestListener<DiscountsFragment> {

        DiscountsRequestListener(DiscountsFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // The bundle is ignored; the list is re-read from the database, and a still-missing
            // list now shows the empty state.
            fragment.setData(false);
        }
    }
}
