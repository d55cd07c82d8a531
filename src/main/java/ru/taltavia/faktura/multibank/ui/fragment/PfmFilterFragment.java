/*
 * Edits a personal-finance filter on a working copy and hands it back to the fragment that opened
 * it. onCreateView builds the copy, taking it from saved state, else cloning the host's filter,
 * else creating a new one. It then binds the copy to the form and, where the product may be
 * changed, fetches the account list before filling the account spinner. Every control change
 * writes into the copy and then runs checkFilterSettingsVisibility, which validates the sum range
 * and refreshes the menu so the reset item matches the copy. The apply button gives the copy to
 * the Host only when it differs from the host's filter, then closes the screen.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetFinancesRequest;
import ru.taltavia.faktura.multibank.datamanager.PfmCategoriesHelper;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.AccountsInfo;
import ru.taltavia.faktura.multibank.model.PfmCategory;
import ru.taltavia.faktura.multibank.model.PfmFilter;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.ComboboxControl;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.multibank.model.forms.PfmCategoriesSpinner;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.ui.FragmentHelper;
import ru.taltavia.faktura.multibank.ui.adapter.AccountsFilterAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.PfmCategoriesDialog;
import ru.taltavia.faktura.multibank.ui.dialog.calendar.PeriodDialog;
import ru.taltavia.faktura.multibank.ui.view.ErrorTextView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.PeriodUtils;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * The fragment itself is the listener for every control and dialog, so all edits come back to its
 * own methods and update pfmFilter in place.
 */
public class PfmFilterFragment extends DataDroidFragment implements View.OnClickListener, Callable,
        PeriodDialog.OnDateSetListener, AdapterView.OnItemSelectedListener, AccountsFilterAdapter.Host,
        PfmCategoriesDialog.PfmCategoriesListener, TextView.OnEditorActionListener {
    private static final String SAVED_FILTER_KEY = "ssffr_key";
    private static final String SAVED_ACCOUNTS_KEY = "accounts_history_key";
    private ViewState viewState;
    private FormLayout formLayout;
    private TextView period;
    private Spinner accountSpinner;
    private TextboxControl sumBegin;
    private TextboxControl sumEnd;
    private ErrorTextView sumRangeError;
    private ComboboxControl operationType;
    private ComboboxControl expensesType;
    private PfmCategoriesSpinner pfmCategoriesSpinner;

    private PfmFilter pfmFilter;
    private ArrayList<Account> accounts;
    /**
     * Set during a reset so the callbacks fired by each cleared control skip
     * checkFilterSettingsVisibility; the reset then runs it once at the end.
     */
    private boolean isUpdating;

    /**
     * Null while no period is chosen; the period dialog then gets 0 for both bounds.
     */
    private Calendar calendarFrom;
    private Calendar calendarTo;

    public PfmFilterFragment() {
    }

    /**
     * The caller becomes the target fragment and must implement Host; onCreateView reads its
     * filter, and the apply button returns the edited filter to it.
     */
    public static androidx.fragment.app.Fragment newInstance(androidx.fragment.app.Fragment target) {
        final PfmFilterFragment fragment = new PfmFilterFragment();
        fragment.setTargetFragment(target, 42);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state wins so that edits survive recreation; otherwise the host's filter is
        // cloned, so changes stay local until applied.
        pfmFilter = savedInstanceState == null ? null :
                (PfmFilter) savedInstanceState.getParcelable(SAVED_FILTER_KEY);
        if (pfmFilter == null) {
            final Host host = (Host) getTargetFragment();
            pfmFilter = host == null || host.getPfmFilter() == null ? null : host.getPfmFilter().clone();
            if (pfmFilter == null) {
                pfmFilter = new PfmFilter(true);
            }
        }
        View mLayout = inflater.inflate(R.layout.fragment_pfm_filter, container, false);
        viewState = new ViewState(mLayout, savedInstanceState, false);
        viewState.inverseForm(FakturaApp.isLiteMode());

        formLayout = (FormLayout) mLayout.findViewById(R.id.form_layout);

        period = (TextView) formLayout.findViewById(R.id.period);
        period.setOnClickListener(this);

        accountSpinner = (Spinner) formLayout.findViewById(R.id.account);
        // Without product switching the spinner is hidden and never gets a listener.
        if (pfmFilter.isCanChangeProduct()) {
            accountSpinner.setOnItemSelectedListener(this);
        } else {
            accountSpinner.setVisibility(View.GONE);
        }

        sumBegin = (TextboxControl) formLayout.findViewById(R.id.sum_from);
        sumEnd = (TextboxControl) formLayout.findViewById(R.id.sum_to);
        sumRangeError = (ErrorTextView) formLayout.findViewById(R.id.range_error);

        operationType = (ComboboxControl) formLayout.findViewById(R.id.operation_type);
        expensesType = (ComboboxControl) formLayout.findViewById(R.id.expenses_type);

        pfmCategoriesSpinner = (PfmCategoriesSpinner) formLayout.findViewById(R.id.pfm_category);

        // Sum, operation type, expense type and category controls exist only for extended filters;
        // otherwise they are hidden, and because sumEnd is then not visible, apply skips checkSum.
        if (pfmFilter.isExtendParameters()) {
            sumBegin.hideErrorHard();
            sumBegin.setNewDefValue(pfmFilter.getSumBegin() == null ? null : "" + pfmFilter.getSumBegin());
            sumEnd.hideErrorHard();
            sumEnd.setNewDefValue(pfmFilter.getSumEnd() == null ? null : "" + pfmFilter.getSumEnd());
            // Sum edits re-check the range without hiding the keyboard, so the user can keep
            // typing; the value is stored only when the range is valid.
            final Callable callable = () -> checkFilterSettingsVisibility(false);
            sumBegin.setCallable(callable);
            sumEnd.setCallable(callable);
            sumEnd.getEditText().setOnEditorActionListener(this);

            // The stored type may be an expense sub-type, so it is mapped to its top-level
            // operation type for the first combobox, while the expense combobox gets the raw name.
            operationType.setNewDefValue(pfmFilter.getType() == null ? null :
                    PfmFilter.OperationType.mapTypeToOperationType(pfmFilter.getType()).name());
            operationType.validateLoadedData(PfmFilter.OperationType.getOperationTypes());
            operationType.setCallable(this);

            expensesType.setNewDefValue(pfmFilter.getType() == null ? null : pfmFilter.getType().name());
            expensesType.validateLoadedData(PfmFilter.OperationType.getExpensesTypes());
            expensesType.setCallable(this);

            pfmCategoriesSpinner.setTarget(this, R.string.category_of_expense, true);
            pfmCategoriesSpinner.setPfmCategoryCode(pfmFilter.getPfmCategoryCode());
        } else {
            formLayout.findViewById(R.id.sum_title).setVisibility(View.GONE);
            sumBegin.setVisibility(View.GONE);
            sumEnd.setVisibility(View.GONE);
            operationType.setVisibility(View.GONE);
            expensesType.setVisibility(View.GONE);
            pfmCategoriesSpinner.setVisibility(View.GONE);
        }

        mLayout.findViewById(R.id.btn).setOnClickListener(this);

        // An empty from means no period is set, so both calendars stay null.
        final String from = pfmFilter.getFrom();
        if (!TextUtils.isEmpty(from)) {
            calendarFrom = new GregorianCalendar();
            calendarTo = new GregorianCalendar();
            calendarFrom.setTime(TimeUtils.parseDateFromServer(from));
            calendarTo.setTime(TimeUtils.parseDateFromServer(pfmFilter.getTo()));
            period.setText(PeriodUtils.getNameForPeriod(getContext(), false, calendarFrom, calendarTo));
        }

        // Saved accounts are reused after recreation. A request goes out only when none are saved
        // and the spinner is in use, and setAccountsData then runs from the listener once the
        // request answers.
        accounts = savedInstanceState == null ? null :
                savedInstanceState.getParcelableArrayList(SAVED_ACCOUNTS_KEY);

        if (accounts == null && pfmFilter.isCanChangeProduct()) {
            sendRequest(GetFinancesRequest.newAccountsRequest()
                    .addListener(new AccountsRequestListener(this)));
        } else {
            setAccountsData();
        }

        // Runs once with the initial combobox values, so the expense combobox visibility and the
        // filter type match them before any change.
        methodToPass();

        return mLayout;
    }

    /**
     * Shows the content and restores the selected product. Spinner positions are one ahead of the
     * accounts list, matching onItemSelected: an account at index 2 is selected at position 3. A
     * missing or empty list hides the spinner.
     */
    protected void setAccountsData() {
        if (pfmFilter.isCanChangeProduct()) {
            accountSpinner.setAdapter(new AccountsFilterAdapter(this, accounts));
            if (accounts == null || accounts.isEmpty()) {
                accountSpinner.setVisibility(View.GONE);
            } else if (pfmFilter.getProductId() != null) {
                for (int i = 0; i < accounts.size(); i++)
                    if (pfmFilter.getProductId().equals(accounts.get(i).getProductId())) {
                        accountSpinner.setSelection(i + 1);
                        break;
                    }
            }
        }
        viewState.setContentShow();
        checkFilterSettingsVisibility(true);
    }

    @Override
    public void setTitle() {
        setTitle(R.string.action_filter);
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The reset item appears only when no request is pending and the copy has some setting;
        // invalidateOptionsMenu in checkFilterSettingsVisibility re-evaluates this after every
        // change.
        if (requestList.isEmpty() && pfmFilter.hasFilter()) {
            inflater.inflate(R.menu.filter_reset, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.reset_item) {
            return super.onOptionsItemSelected(item);
        }

        // Each cleared control may call back into this fragment; isUpdating keeps those calls from
        // validating or rebuilding the menu halfway, and the single call at the end does both
        // once.
        isUpdating = true;
        if (pfmFilter.isCanChangeProduct()) {
            accountSpinner.setSelection(0);
        }
        calendarFrom = calendarTo = null;
        pfmFilter.setPeriod(null, null, null);
        period.setText(R.string.period);
        sumBegin.setNewDefValue(null);
        sumEnd.setNewDefValue(null);
        operationType.setDefValue(null);
        onPfmCategoryChanged(PfmCategoriesHelper.ALL_CATEGORY);
        isUpdating = false;
        checkFilterSettingsVisibility(true);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn:
                // A hidden sumEnd means there are no sum fields, so apply needs no range check;
                // with a bad range the screen stays open with the error shown.
                if ((!sumEnd.isVisible() || checkSum(true))) {
                    final Host host = (Host) getTargetFragment();
                    // Comparing against the host's filter avoids rebuilding the host when nothing
                    // changed.
                    if (host != null && !pfmFilter.equals(host.getPfmFilter())) {
                        host.setNewFilter(pfmFilter);
                    }
                    onBackPressed();
                }
                break;
            case R.id.period:
                final PeriodDialog dialog = new PeriodDialog();
                dialog.setListener(this);
                // Unset bounds are passed as 0.
                final long startMillis = calendarFrom == null ? 0 : calendarFrom.getTimeInMillis();
                final long endMillis = calendarTo == null ? 0 : calendarTo.getTimeInMillis();
                dialog.setPeriod(startMillis, endMillis, FragmentHelper.getTag(this), true);

                showDialog(dialog);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false lets the default editor action still run after the keyboard is hidden
        // and focus moves to the form.
        UiUtils.hideKeyboard(getActivity());
        formLayout.requestFocus();
        return false;
    }

    /**
     * Accepts the range when either bound is empty or from is not above to, and only then stores
     * it in the filter. For example, from 500 and to 100 shows the range error and leaves the
     * filter's previous range. Returns whether the range was accepted.
     */
    private boolean checkSum(boolean hideKeyboardOnError) {
        final Double sumFrom = sumBegin.getDoubleValue();
        final Double sumTo = sumEnd.getDoubleValue();
        if (sumFrom != null && sumTo != null && sumFrom.compareTo(sumTo) > 0) {
            sumRangeError.showError(getString(R.string.pfm_filter_range_error));
            if (hideKeyboardOnError) {
                UiUtils.hideKeyboard(getActivity());
            }
            return false;
        }
        pfmFilter.setSumRange(sumFrom, sumTo);
        sumRangeError.hideError();
        return true;
    }

    private void checkFilterSettingsVisibility(boolean hideKeyboard) {
        if (isUpdating) {
            return;
        }
        // The non-short-circuit & makes checkSum run even when hideKeyboard is false, so the sum
        // range is stored on every change; the keyboard is hidden only when asked and the range is
        // valid.
        if (hideKeyboard & checkSum(false)) {
            UiUtils.hideKeyboard(getActivity());
            formLayout.requestFocus();
        }
        // Rebuilds the menu so the reset item follows the current filter.
        invalidateOptionsMenu();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Item id -1 clears the product; any other position maps to accounts at position - 1.
        pfmFilter.setProductId(id == -1 ? null : accounts.get(position - 1).getProductId(), true);
        checkFilterSettingsVisibility(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onDateSet(String name, final long startMillis, final long endMillis) {
        // An empty name from the dialog clears the period, and the filter then gets null bounds
        // and a null-or-empty name.
        if (TextUtils.isEmpty(name)) {
            calendarTo = calendarFrom = null;
            period.setText(R.string.period);
            calendarFrom = null;
            calendarTo = null;
        } else {
            // Calendars are created on first use and reused afterwards.
            if (calendarFrom == null) {
                calendarFrom = new GregorianCalendar();
                calendarTo = new GregorianCalendar();
            }
            calendarFrom.setTimeInMillis(startMillis);
            calendarTo.setTimeInMillis(endMillis);
            period.setText(name);
        }
        pfmFilter.setPeriod(
                calendarFrom == null ? null : TimeUtils.formatServerDate(calendarFrom.getTime()),
                calendarTo == null ? null : TimeUtils.formatServerDate(calendarTo.getTime()),
                name);
        checkFilterSettingsVisibility(true);
    }

    @Override
    public void methodToPass() {
        // When the operation type is EXPENSES, the expense combobox is shown and its value becomes
        // the filter type; for any other type the operation type itself is stored and the expense
        // combobox is hidden.
        final boolean isExpenses = PfmFilter.OperationType.EXPENSES.name().equals(operationType.getValue());
        expensesType.setVisibility(isExpenses ? View.VISIBLE : View.GONE);

        final ComboboxControl type;
        if (isExpenses) {
            type = expensesType;
        } else {
            type = operationType;
        }
        pfmFilter.setType(type.getValue());
        checkFilterSettingsVisibility(true);
    }

    @Override
    public void onPfmCategoryChanged(PfmCategory pfmCategory) {
        pfmCategoriesSpinner.setPfmCategory(pfmCategory);
        pfmFilter.setPfmCategory(pfmCategory);
        checkFilterSettingsVisibility(true);
    }

    @Override
    public long getSelectedAccount() {
        // Lets the accounts adapter read the id of the current spinner item.
        return accountSpinner.getSelectedItemId();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Accounts are saved so recreation skips the request, and the working copy is saved so
        // unapplied edits survive.
        outState.putParcelableArrayList(SAVED_ACCOUNTS_KEY, accounts);
        outState.putParcelable(SAVED_FILTER_KEY, pfmFilter);
    }

    /**
     * Implemented by the target fragment: it supplies the filter to start from and receives the
     * applied one.
     */
    public interface Host {
        PfmFilter getPfmFilter();
        void setNewFilter(PfmFilter filter);
    }

    /**
     * Fills the fragment's accounts from the response bundle; a missing AccountsInfo leaves them
     * null, which setAccountsData treats as no accounts and hides the spinner. The form is updated
     * only while the fragment is attached to an activity.
     */
    protected static class AccountsRequestListener extends InsteadOfContentRequestListener<PfmFilterFragment> {
        AccountsRequestListener(PfmFilterFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            final AccountsInfo accountsInfo = bundle.getParcelable("com.ftc.faktura.extra.productResponse");
            fragment.accounts = accountsInfo == null ? null : accountsInfo.getAccounts();
            if (fragment.getActivity() != null) {
                fragment.setAccountsData();
            }
        }

    }
}
