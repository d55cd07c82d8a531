/*
 * Shows the bank branch and ATM map, reading its points from the location database through the
 * filter held by the base class. When the view is created, a Filter is rebuilt from the last
 * selected bank and points are requested before the base class sets up its view. Filter UI (menu
 * item and empty-state button) appears only when the has_map_filter resource is true. Both entries
 * open MapFilterFragment targeted back at this fragment, and applyFilter saves the chosen bank's
 * BIC, reloads points and shows the map again. An intro dialog is shown while the "sfrst_cmapthk"
 * preference is true, with a default of true.
 */
package ru.taltavia.faktura.multibank.map;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.db.LocationDbHelper;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.MapBankInfo;
import ru.taltavia.faktura.multibank.ui.TitleInterface;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.dialog.IntroDialog;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsScreen;

/**
 * Карта отделений/банкоматов
 *
 */
public class AddressesMapFragment extends MapFragment implements TitleInterface, AnalyticsScreen, View.OnClickListener {

    /**
     * Read once when the fragment object is built, so a resource change needs a new instance.
     */
    private boolean hasFilter = FakturaApp.getAppContext().getResources().getBoolean(R.bool.has_map_filter);

    @Override
    public ArrayList<InputPoint> getPointsFromBD(boolean isBanksMapScreenMode) {
        // Each query takes a fresh request id from incrementRequestId and uses the current filter.
        return LocationDbHelper.getPoints(isBanksMapScreenMode, filter, LocationDbHelper.incrementRequestId());
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The filter must exist before updatePoints and the base class setup, because both use it.
        getFilterFromPrefs();
        updatePoints(filter);

        super.onViewCreated(v, savedInstanceState);

        // Without the filter feature, the empty view keeps its default text and the change-filter
        // button stays hidden.
        if (hasFilter) {
            ((TextView) v.findViewById(R.id.empty_results)).setText(R.string.no_objects_change_filter);
            View btnChangeFilter = v.findViewById(R.id.empty_btn_filter);
            btnChangeFilter.setVisibility(View.VISIBLE);
            btnChangeFilter.setOnClickListener(this);
        }
        boolean needShowIntro = FakturaApp.getPrefs().getBoolean("sfrst_cmapthk", true);
        if (needShowIntro) {
            showDialog(IntroDialog.newMapScreens("sfrst_cmapthk"));
        }
    }

    @Override
    public void onClick(View v) {
        goToFilter();
    }

    /**
     * получаем сохраненные значения {@link #filter}
     */
    private void getFilterFromPrefs() {
        // Sets the inherited isVisible flag along with the new filter.
        isVisible = true;
        filter = new Filter();
        MapBankInfo lastSelectedBank = BanksHelper.getLastSelectedBank();
        // With no saved bank, the page name is null (no subtitle) and the BIC is an empty string.
        filter.setPageName(lastSelectedBank == null ? null : lastSelectedBank.getName());
        filter.setBic(lastSelectedBank == null ? "" : lastSelectedBank.getBic());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so only search_fake and, with the feature on, the filter
        // entry are shown.
        menu.clear();
        inflater.inflate(R.menu.search_fake, menu);
        if (hasFilter) {
            inflater.inflate(R.menu.menu_filter, menu);
        }
    }

    /**
     * Сохраняет выбранный банк и обновляет метки по фильтру
     *
     * @param filter фильтр
     */
    public void applyFilter(Filter filter) {
        // The BIC is persisted so the next getFilterFromPrefs restores this bank.
        BanksHelper.saveSelectBankForMap(filter.getBic());
        // для обновления меток
        updatePoints(filter);
        changeVisibility(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.filter_btn) {
            goToFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void goToFilter() {
        Fragment dialog = MapFilterFragment.newInstance(filter);
        // Request code 42 ties the filter screen's result to this fragment, and innerClick
        // performs the navigation.
        dialog.setTargetFragment(this, 42);
        innerClick(dialog);
    }

    @Override
    public void changeVisibility(boolean visible) {
        super.changeVisibility(visible);
        if (visible) {
            ((MainActivity) getActivity()).showHamburgerIcon();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitle() {
        // The subtitle is the filter's page name, null when there is no filter yet.
        setTitles(getString(R.string.map), filter == null ? null : filter.getPageName());
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_geo", null);
    }
}
