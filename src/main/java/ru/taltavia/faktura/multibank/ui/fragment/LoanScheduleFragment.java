/*
 * Shows a loan's payment schedule as a list. On first creation it requests the schedule for the
 * loan taken from the fragment arguments; on recreation it restores the schedule from the saved
 * state instead. The request listener writes the result into the schedule field and calls setData,
 * which either shows the empty message or turns on the filter menu and hands off to updateData.
 * updateData checks the payments checkbox kept by ObjectsFilterDialog and rebuilds the adapter
 * from the whole schedule, so it can run again after the filter dialog, opened from the menu,
 * reports back.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetLoanScheduleRequest;
import ru.taltavia.faktura.multibank.model.Loan;
import ru.taltavia.faktura.multibank.model.LoanSchedule;
import ru.taltavia.faktura.multibank.model.LoanSchedulePayment;
import ru.taltavia.faktura.multibank.ui.adapter.LoanScheduleAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.DetailSchedulePaymentDialog;
import ru.taltavia.faktura.multibank.ui.dialog.ObjectsFilterDialog;
import ru.taltavia.faktura.multibank.ui.inner.LastDividerDecoration;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class LoanScheduleFragment extends DataDroidFragment
    implements LoanScheduleAdapter.ClickListener, ObjectsFilterDialog.FilteredData {
    /**
     * Bundle key used both by onSaveInstanceState and by the restore branch of onCreateView.
     */
    private static final String SCHEDULE_KEY = "schedule_key";

    private ViewState viewState;
    protected RecyclerView recyclerView;
    protected LoanSchedule schedule;

    /**
     * Only set to true, in setData when fact payments exist; onCreateOptionsMenu reads it after
     * invalidateOptionsMenu, so the filter item appears only for schedules with fact payments.
     */
    private boolean isShowFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler, container, false);
        viewState =  new ViewState(view, savedInstanceState, true, R.drawable.empty_loan_schedule);
        viewState.inverseForm(FakturaApp.isLiteMode());
        // The ViewState content view is used as the list, so the layout must supply a RecyclerView
        // there or this cast throws.
        recyclerView = (RecyclerView) viewState.getContent();
        recyclerView.addItemDecoration(new LastDividerDecoration(getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // A null bundle means a fresh screen, so the request is sent; after recreation setData
        // runs only if a schedule had already arrived and been saved.
        if (savedInstanceState == null) {
            Loan loan = ProductDetailFragment.getLoan(getArguments());
            sendRequest(new GetLoanScheduleRequest(loan.getId()).addListener(new ScheduleRequestListener(this)));
        } else {
            schedule = savedInstanceState.getParcelable(SCHEDULE_KEY);
            if (schedule != null) {
                setData();
            }
        }

        return view;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.loans_detail_schedule);
    }

    @Override
    public void onPaymentClick(LoanSchedulePayment payment) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The "up" tag lookup keeps a second tap from stacking another payment dialog over one
        // already shown.
        Fragment fragment = fm.findFragmentByTag("up");
        if (fragment == null) {
            DetailSchedulePaymentDialog frg =
                DetailSchedulePaymentDialog.newInstance(payment);
            frg.show(fm, "up");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isShowFilter) {
            inflater.inflate(R.menu.menu_filter_schedule, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.schedule_filter_btn) {
            DialogFragment dialog = ObjectsFilterDialog.newInstance(ObjectsFilterDialog.PAYMENTS);
            // Making this fragment the target lets the filter dialog deliver its result here.
            dialog.setTargetFragment(this, 42);
            showDialog(dialog);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void setData() {
        // Empty only when both lists are empty; otherwise the filter menu is enabled just when
        // fact payments exist, and updateData decides what is shown.
        if (schedule.getFactPayments().isEmpty() && schedule.getPlanPayments().isEmpty()) {
            viewState.setEmptyShow(R.string.no_payments);
        } else {
            if (!schedule.getFactPayments().isEmpty()) {
                isShowFilter = true;
                invalidateOptionsMenu();
            }
            updateData();
        }
    }

    @Override
    public void updateData() {
        // Example: 3 fact payments, 0 plan payments and the payments checkbox off gives the empty
        // message; with the checkbox on, or any plan payment, the list is rebuilt with a new
        // adapter over the full schedule.
        if (!ObjectsFilterDialog.getValueOfCheckbox(ObjectsFilterDialog.PAYMENTS)
            && schedule.getPlanPayments().isEmpty()) {
            viewState.setEmptyShow(R.string.no_payments);
        } else {
            viewState.setContentShow();
            recyclerView.setAdapter(new LoanScheduleAdapter(this, schedule));
        }
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The schedule is still null if the request has not finished; the restore branch in
        // onCreateView checks for that.
        outState.putParcelable(SCHEDULE_KEY, schedule);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_loan_schedule", null);
    }

    /**
     * Static nested class, so it holds the fragment only through the base listener's fragment
     * field and not as an inner-class reference.
     */
    protected static class ScheduleRequestListener extends InsteadOfContentRequestListener<LoanScheduleFragment> {

        ScheduleRequestListener(LoanScheduleFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // The response arrives in the bundle under this key; setData must follow because the
            // field alone does not update the view.
            fragment.schedule = bundle.getParcelable("com.ftc.faktura.extra.loanScheduleResponse");
            fragment.setData();
        }
    }
}
