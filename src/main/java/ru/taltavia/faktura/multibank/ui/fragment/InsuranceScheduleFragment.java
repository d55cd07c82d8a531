/*
 * Displays a list of insurance payments passed in through the fragment arguments. newInstance
 * stores the schedule, and onCreateView reads it back and either binds it to ScheduleAdapter or
 * shows an empty state. The adapter puts one header row in front of the payments and reuses the
 * header and item holders from LoanScheduleAdapter.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.CreditApplication;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.ui.adapter.LoanScheduleAdapter;
import ru.taltavia.faktura.multibank.ui.inner.LastDividerDecoration;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class InsuranceScheduleFragment extends BaseFragment {

    private static final String SCHEDULE_KEY = "schedule_key";

    public static Fragment newInstance(ArrayList<CreditApplication.SchedulePayment> schedule) {
        Fragment fr = new InsuranceScheduleFragment();
        Bundle args = new Bundle();
        // The list is stored as parcelables under SCHEDULE_KEY, which onCreateView reads back.
        args.putParcelableArrayList(SCHEDULE_KEY, schedule);
        fr.setArguments(args);
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler, container, false);
        ViewState viewState = new ViewState(view, savedInstanceState, false, R.drawable.empty_loan_schedule);
        RecyclerView rv = (RecyclerView) viewState.getContent();
        rv.addItemDecoration(new LastDividerDecoration(getContext()));
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        List<CreditApplication.SchedulePayment> schedules = getArguments().getParcelableArrayList(SCHEDULE_KEY);

        // A null list and an empty list both lead to the empty state with the no_payments message,
        // and no adapter is set.
        if (schedules != null && !schedules.isEmpty()) {
            viewState.setContentShow();
            ScheduleAdapter adapt = new ScheduleAdapter(getContext(), schedules);
            rv.setAdapter(adapt);
        } else {
            viewState.setEmptyShow(R.string.no_payments);
        }
        return view;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.loan_insurance_payments);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_insurance_schedule", null);
    }

    /**
     * Row 0 is the header and rows 1..n are payments, so every count and index here is shifted by
     * one.
     */
    public static class ScheduleAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final List<CreditApplication.SchedulePayment> schedules;

        ScheduleAdapter(Context context, List<CreditApplication.SchedulePayment> schedules) {
            // With a null context, both fields stay null and getItemCount returns 0, so no holder
            // is ever inflated.
            this.inflater = context == null ? null : LayoutInflater.from(context);
            this.schedules = context == null ? null : schedules;
        }

        @Override
        public int getItemCount() {
            // An empty schedule gives zero rows, not a lone header. Otherwise the count is size +
            // 1 for the header, so 3 payments give 4 rows.
            if (schedules == null || schedules.isEmpty())
                return 0;

            return schedules.size() + 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == TYPE_HEADER ? new LoanScheduleAdapter.FakeHolder(inflater.inflate(R.layout.loan_schedule_header, parent, false)) :
                new LoanScheduleAdapter.PlanPaymentHolder(inflater.inflate(R.layout.loan_schedule_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Header rows need no binding; only payment rows receive data.
            int type = getItemViewType(position);
            if (type == TYPE_PAYMENT) {
                // Undoes the header shift. With 3 payments, position 3 maps to index 2, and
                // because getItemCount() 4 equals position + 1, that row is marked as last.
                // Amounts are always shown in RUB.
                int scheduleIndex = position - 1;
                CreditApplication.SchedulePayment s = schedules.get(scheduleIndex);
                ((LoanScheduleAdapter.PlanPaymentHolder) holder).setData(s.getDate(), s.getAmount(), Currency.RUB, getItemCount() == position + 1);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header; every other position is a payment.
            if (position == 0)
                return TYPE_HEADER;
            return TYPE_PAYMENT;
        }

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_PAYMENT = 1;
    }
}
