/*
 * Shows the deposit filter form and turns its controls into a DepositProductsHelperFilter for the
 * products list. The DepositProductsFilter lists the options the form may offer. It comes from the
 * target products fragment, from saved state, or from a DepositProductsFilterRequest whose
 * FilterRequestListener stores it and calls setData. setData hides each control the filter does
 * not support and presets the rest from the current helper filter, and onBtnClick reads them back.
 * With a target products fragment the new helper filter is handed to it and the screen closes;
 * without one a products fragment is opened with this screen as its target.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.DepositProductsFilterRequest;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.DepositProductsFilter;
import ru.taltavia.faktura.multibank.model.DepositProductsHelperFilter;
import ru.taltavia.faktura.multibank.model.forms.CheckboxControl;
import ru.taltavia.faktura.multibank.model.forms.ComboboxControl;
import ru.taltavia.faktura.multibank.model.forms.SeekBarComboboxControl;
import ru.taltavia.faktura.multibank.model.forms.SeekBarTextboxControl;
import ru.taltavia.faktura.multibank.ui.adapter.CurrenciesAdapter;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateWithBtn;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

/**
 * Экран фильтра для открытия вклада.
 */
public class DepositProductsFilterFragment extends DataDroidFragment implements ViewStateWithBtn.Host, CurrenciesAdapter.ClickListener {
    private static final String CURRENCY_KEY = "currency_key";
    private static final String FILTER_KEY = "filter_key";
    /**
     * Checkbox defaults are set as strings, so these hold the text forms of true and false.
     */
    private static final String TRUE_STRING = Boolean.TRUE.toString();
    private static final String FALSE_STRING = Boolean.FALSE.toString();

    private RecyclerView currenciesList;
    private SeekBarTextboxControl amount;
    private SeekBarComboboxControl period;
    private CheckboxControl capitalizationOnDeposit;
    private CheckboxControl capitalizationOnAccount;
    private CheckboxControl reinforcement;
    private CheckboxControl withdraw;
    private CheckboxControl prolongation;
    private ComboboxControl chooseFilialBank;
    private ComboboxControl chooseCapitalizationPeriod;

    /**
     * Switches the screen between its empty and content states and shows the button whose clicks
     * arrive in onBtnClick.
     */
    private ViewStateWithBtn viewsState;
    /**
     * Options the form may offer plus the current helper filter; null until it is taken from the
     * products screen, restored or loaded, and set directly by FilterRequestListener.
     */
    protected DepositProductsFilter filter;

    /**
     * Used when the products list opens the filter: the list becomes the target fragment, so the
     * filter is later read from it and the choice is sent back to it.
     */
    public static DepositProductsFilterFragment newInstance(DepositProductsFragment fragment) {
        DepositProductsFilterFragment result = new DepositProductsFilterFragment();
        result.setTargetFragment(fragment, 42);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_deposit_filter, container, false);

        viewsState = new ViewStateWithBtn(root, savedInstanceState, true, R.id.btn, this);

        currenciesList = root.findViewById(R.id.currencies_list);
        currenciesList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        amount = root.findViewById(R.id.amount);
        // Fixed stops for the amount seek bar, in ascending order.
        amount.setValues(new int[]{0, 50_000, 300_000, 1_000_000, 5_000_000, 30_000_000});
        period = root.findViewById(R.id.period);
        period.hideName();
        capitalizationOnDeposit = root.findViewById(R.id.capitalization_on_deposit);
        capitalizationOnAccount = root.findViewById(R.id.capitalization_on_account);
        reinforcement = root.findViewById(R.id.reinforcement);
        withdraw = root.findViewById(R.id.withdraw);
        prolongation = root.findViewById(R.id.prolongation);
        chooseFilialBank = root.findViewById(R.id.choose_filial);
        chooseCapitalizationPeriod = root.findViewById(R.id.capitalization_period);

        // Only a restored instance supplies a currency; otherwise setData falls back to the one in
        // the helper filter.
        Currency selectedCurrency = null;

        // On a fresh start the filter is shared with the target products screen, if any; when this
        // screen is the first one it has no target and the filter stays null.
        if (savedInstanceState == null) {
            DepositProductsFragment f = getDepositProductsFragment();
            if (f == null) {
                filter = null;
            } else {
                filter = f.getFilter();
            }
        } else {
            filter = savedInstanceState.getParcelable(FILTER_KEY);
            selectedCurrency = savedInstanceState.getParcelable(CURRENCY_KEY);
        }

        // A null filter, whether never loaded or not saved, triggers a server request; setData
        // then runs from the listener.
        if (filter == null) {
            setRequest();
        } else {
            setData(selectedCurrency);
        }

        return root;
    }

    /**
     * Null when the screen was created without newInstance, as newFragmentForOpenDeposit does.
     */
    private DepositProductsFragment getDepositProductsFragment() {
        return (DepositProductsFragment) getTargetFragment();
    }

    @Override
    public void setTitle() {
        setTitle(R.string.choose_deposit);
    }

    public DepositProductsFilter getFilter() {
        return filter;
    }

    /**
     * Resets the controls to the current helper filter, for example after the products screen
     * cleared it; passing null lets the helper filter's currency be used.
     */
    public void updateFilter() {
        setData(null);
    }

    @Override
    public void onBtnClick() {
        // Each value counts only if its control is visible: period is null when hidden, checkboxes
        // report false through isVisibilityAndChecked, and the currency is null when its list is
        // hidden.
        DepositProductsHelperFilter helperFilter = new DepositProductsHelperFilter();
        helperFilter.setCurrency(getCurrency())
                .setAmount(amount.getDoubleValue())
                .setPeriod(period.getVisibility() == View.VISIBLE ? period.getValue() : null)
                .setCapitalization(capitalizationOnDeposit.isVisibilityAndChecked(), capitalizationOnAccount.isVisibilityAndChecked())
                .setReinforcement(reinforcement.isVisibilityAndChecked())
                .setWithdraw(withdraw.isVisibilityAndChecked())
                .setProlongation(prolongation.isVisibilityAndChecked())
                .setCapitalizationPeriods(chooseCapitalizationPeriod.getValue())
                .setFilialId(chooseFilialBank.getValue());

        // With a target, the list updates itself through setHelperFilter and this screen is
        // popped. Otherwise the helper filter is stored in the shared filter and a products screen
        // is opened targeting this one, which then reads the filter via getFilter.
        DepositProductsFragment f = getDepositProductsFragment();
        if (f == null) {
            filter.setDepositProductsHelperFilter(helperFilter);
            innerClick(DepositProductsFragment.newInstance(this));
        } else {
            f.setHelperFilter(helperFilter);
            getActivity().onBackPressed();
        }
    }

    /**
     * A non-null selectedCurrency wins over the helper filter's currency, so a currency restored
     * from saved state survives recreation.
     */
    protected void setData(Currency selectedCurrency) {
        if (filter == null) {
            viewsState.setEmptyShow(R.string.no_objects);
        } else {
            // Keeps the target products screen on the same filter object, so a filter loaded here
            // is also the one it edits.
            DepositProductsFragment f = getDepositProductsFragment();
            if (f != null) {
                f.setFilter(filter);
            }
            DepositProductsHelperFilter helperFilter = filter.getCurrentHelperFilter();

            if (filter.getCurrencies() == null || filter.getCurrencies().isEmpty()) {
                currenciesList.setVisibility(View.GONE);
            } else {
                if (selectedCurrency == null && helperFilter != null) {
                    selectedCurrency = helperFilter.getCurrency();
                }
                currenciesList.setAdapter(new CurrenciesAdapter(this, filter.getCurrencies(), selectedCurrency));
                currenciesList.setVisibility(View.VISIBLE);
            }

            // A null helper filter passes null, leaving the amount to the control's own handling.
            amount.setValue(helperFilter == null ? null : helperFilter.getAmount());

            if (filter.getPeriods() == null || filter.getPeriods().isEmpty()) {
                period.setVisibility(View.GONE);
            } else {
                period.setNewDefValue(helperFilter == null ? null : helperFilter.getPeriod());
                // The offered period choices depend on whether the filter uses exact periods.
                period.validateLoadedData(DepositProductsFilter.Period.toSpinnerList(filter.isExactPeriod(), filter.getPeriods()));
                period.setVisibility(View.VISIBLE);
            }

            if (filter.getFilialBank() == null || filter.getFilialBank().isEmpty()) {
                chooseFilialBank.setVisibility(View.GONE);
            } else {
                chooseFilialBank.validateLoadedData(filter.getFilialBank());
                chooseFilialBank.setVisibility(View.VISIBLE);
            }

            // Emptiness is checked on the list built with a null label; the list actually shown is
            // built with the localized "any" label.
            if (filter.getCapitalizationPeriods(null) == null || filter.getCapitalizationPeriods(null).isEmpty()) {
                chooseCapitalizationPeriod.setVisibility(View.GONE);
            } else {
                chooseCapitalizationPeriod.validateLoadedData(filter.getCapitalizationPeriods(getResources().getString(R.string.any)));
                chooseCapitalizationPeriod.setVisibility(View.VISIBLE);
            }

            capitalizationOnDeposit.setVisibility(filter.hasCapitalizationOnDeposit() ? View.VISIBLE : View.GONE);
            capitalizationOnAccount.setVisibility(filter.hasCapitalizationOnAccount() ? View.VISIBLE : View.GONE);
            // A null capitalization sets no defaults, so both checkboxes keep their current
            // values. Example: DEPOSIT checks the first box and clears the second.
            DepositProductsFilter.Capitalization capitalization = helperFilter == null ? null : helperFilter.getCapitalization();
            if (capitalization == DepositProductsFilter.Capitalization.ANY) {
                capitalizationOnDeposit.setDefValue(TRUE_STRING);
                capitalizationOnAccount.setDefValue(TRUE_STRING);
            } else if (capitalization == DepositProductsFilter.Capitalization.DEPOSIT) {
                capitalizationOnDeposit.setDefValue(TRUE_STRING);
                capitalizationOnAccount.setDefValue(FALSE_STRING);
            } else if (capitalization == DepositProductsFilter.Capitalization.OTHER_ACCOUNT) {
                capitalizationOnDeposit.setDefValue(FALSE_STRING);
                capitalizationOnAccount.setDefValue(TRUE_STRING);
            }

            reinforcement.setVisibility(filter.hasReinforcement() ? View.VISIBLE : View.GONE);
            // A checkbox starts checked when the helper filter holds any non-null value for that
            // option.
            reinforcement.setDefValue(helperFilter != null && helperFilter.getReinforcement() != null ? TRUE_STRING : FALSE_STRING);

            withdraw.setVisibility(filter.hasWithdraw() ? View.VISIBLE : View.GONE);
            withdraw.setDefValue(helperFilter != null && helperFilter.getWithdraw() != null ? TRUE_STRING : FALSE_STRING);

            prolongation.setVisibility(filter.hasProlongation() ? View.VISIBLE : View.GONE);
            prolongation.setDefValue(helperFilter != null && helperFilter.getProlongation() != null ? TRUE_STRING : FALSE_STRING);

            viewsState.setContentShow();
            viewsState.setBtnShow();
        }
    }

    /**
     * The result reaches setData through FilterRequestListener.
     */
    private void setRequest() {
        sendRequest(new DepositProductsFilterRequest().addListener(new FilterRequestListener(this)));
    }

    /**
     * Null when the currency list is hidden or has no adapter yet, for example before the filter
     * is loaded.
     */
    private Currency getCurrency() {
        if (currenciesList.getVisibility() == View.VISIBLE && currenciesList.getAdapter() != null) {
            return ((CurrenciesAdapter) currenciesList.getAdapter()).getCurrent();
        }
        return null;
    }

    @Override
    public ViewState getViewState() {
        return viewsState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The filter is saved only when loaded; on restore a missing key yields null and the
        // request runs again. The currency is saved even when null.
        if (filter != null) {
            outState.putParcelable(FILTER_KEY, filter);
        }
        outState.putParcelable(CURRENCY_KEY, getCurrency());
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_open_deposit_filter", null);
    }

    @Override
    public void onCurrencyClick() {
    }

    /**
     * Reads the filter from the response bundle, stores it on the fragment and fills the form; if
     * it is absent, setData shows the empty state.
     */
    protected static class FilterRequestListener extends InsteadOfContentRequestListener<DepositProductsFilterFragment> {
        FilterRequestListener(DepositProductsFilterFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.filter = bundle.getParcelable("json/depositProductsFilter");
            fragment.setData(null);
        }
    }
}
