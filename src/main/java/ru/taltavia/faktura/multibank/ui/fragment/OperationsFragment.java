/*
 * Shows the operations history screen on top of an endless PFM list base. When the app is not in
 * lite mode and the selected bank's settings enable PFM, it reveals a PFM button that opens
 * PfmFragment. The options menu offers search and filter screens, and each one receives this
 * fragment. The filter screen reports back through setNewFilter, which replaces the shared filter
 * and reloads the list.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.PfmFilter;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class OperationsFragment extends PfmEndlessFragment implements View.OnClickListener, PfmFilterFragment.Host {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The PFM button stays in whatever visibility the layout gives it unless all three checks
        // pass, and a missing view id is tolerated.
        if (!FakturaApp.isLiteMode()) {
            BankSettings settings = BanksHelper.getSelectedBankSettings();
            if (settings != null && settings.isPfmEnabled()) {
                View pfmButton = view.findViewById(R.id.btn_pfm);
                if (pfmButton != null) {
                    pfmButton.setVisibility(View.VISIBLE);
                    pfmButton.setOnClickListener(this);
                }
            }
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the PFM button registers this listener, so any click here means open PFM.
        innerClick(new PfmFragment());
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_operations;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.history_of_operations);
    }

    @Override
    public void setNewFilter(PfmFilter filter) {
        // The new filter is stored before the reload so the refresh reads it, and then the current
        // list is cleared.
        this.filter = filter;
        onRefresh();
        operations.clear();
    }

    @Override
    protected boolean isNestedScrollView() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // The && binds tighter than ||, so the menu appears whenever operations are loaded or a
        // filter is active, even if that filter matched nothing.
        if (operations != null && !operations.isEmpty() || filter.hasFilter()) {
            inflater.inflate(R.menu.menu_search_with_filter, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Menu taps are ignored while a pull-to-refresh is running.
        if (swipeLayout.isRefreshing()) {
            return false;
        }
        switch (menuItem.getItemId()) {
            case R.id.action_search:
                // Passing this lets the child screen call back into this fragment as its host.
                innerClick(PfmSearchFragment.newInstance(this));
                return true;

            case R.id.filter_btn:
                innerClick(PfmFilterFragment.newInstance(this));
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_history", null);
    }
}
