/*
 * Shows personal-finance category legends in a RecyclerView, with an optional totals row above
 * them and a single placeholder row when there is nothing to list. The item count and the view
 * type are both derived from pfmStats, and onBindViewHolder recomputes the view type so that its
 * position shift matches getItemCount. Legend rows carry their legend index as a view tag, and
 * onClick reads that tag back to report which legend was tapped. The ClickListener supplies the
 * context, the placeholder view and the image worker, and it receives the clicks.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.PfmLegend;
import ru.taltavia.faktura.multibank.model.PfmStats;
import ru.taltavia.faktura.multibank.model.TotalAmount;
import ru.taltavia.faktura.multibank.ui.view.PfmImageView;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

/**
 * Acts as its own click handler for legend rows, so only one listener object serves every row.
 */
public class PfmLegendsAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private static final int TYPE_VIEW_STATE = -1;
    private static final int TYPE_DATA = 0;
    private static final int TYPE_TOTALS = 1;

    private LayoutInflater inflater;
    private PfmStats pfmStats;
    private ClickListener listener;

    protected View header;

    /**
     * pfmStats is stored only when a listener with a non-null context exists; otherwise it stays
     * null until setPfmStats, and getItemCount then reports the single placeholder row.
     */
    public PfmLegendsAdapter(ClickListener listener, PfmStats pfmStats) {
        this.listener = listener;
        if (listener != null && listener.getContext() != null) {
            this.inflater = LayoutInflater.from(listener.getContext());
            this.pfmStats = pfmStats;
        }
    }

    /**
     * The adapter is not notified here, so callers must refresh the RecyclerView after swapping
     * stats.
     */
    public void setPfmStats(PfmStats pfmStats) {
        this.pfmStats = pfmStats;
    }

    @Override
    public int getItemCount() {
        // A null or empty stats object still yields one row for the view-state placeholder; e.g.
        // three legends with totals give 4 rows, and an empty stats object with totals gives 2.
        if (pfmStats == null) {
            return 1;
        } else {
            int count = pfmStats.isEmpty() ? 1 : pfmStats.size();
            return pfmStats.showTotals() ? count + 1 : count;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (pfmStats == null) {
            return TYPE_VIEW_STATE;
        }
        // The totals row always takes position 0 when shown; with empty stats every later position
        // becomes the placeholder.
        if (position == 0 && pfmStats.showTotals()) {
            return TYPE_TOTALS;
        }
        return pfmStats.isEmpty() ? TYPE_VIEW_STATE : TYPE_DATA;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_TOTALS:
                return new TotalsHolder(inflater.inflate(R.layout.pfm_totals, parent, false));
            case TYPE_DATA:
                View v = inflater.inflate(R.layout.item_pfm_legend, parent, false);
                v.setOnClickListener(this);
                return new LegendHolder(v);
            default: // viewState
                // The placeholder reuses whatever view the listener hands out, wrapped in a holder
                // that binds nothing.
                return new EndlessAdapter.FakeHolder(listener.getViewStateView());
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // The tag is the legend index stored in onBindViewHolder, not the adapter position, so the
        // listener can pass it straight to pfmStats.get.
        listener.onPfmLegendClick((Integer) tag);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_DATA:
                // Skips the totals row at position 0; e.g. with totals shown, adapter position 1
                // maps to legend 0.
                if (pfmStats.showTotals()) {
                    position--;
                }
                PfmLegend pfmLegend = pfmStats.get(position);
                LegendHolder h = (LegendHolder) holder;
                holder.itemView.setTag(position);
                h.percent.setText(NumberUtils.formatPercent(pfmLegend.getPercent()));
                h.sum.setSum(pfmLegend.getAmount(), null);
                h.name.setText(pfmLegend.getName(h.itemView.getContext()));
                ImageWorker.loadPfmIcon(listener.getImageWorker(), pfmLegend.getBitmapName(), h.icon);
                h.icon.setPrimaryColor(pfmLegend.getColor());
                h.icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                // Hides the divider under the last legend only; with five legends, index 4 has no
                // divider.
                h.divider.setVisibility(position == pfmStats.size() - 1 ? View.GONE : View.VISIBLE);
                break;
            case TYPE_TOTALS:
                TotalsHolder totalsHolder = (TotalsHolder) holder;
                TotalAmount income = pfmStats.getIncoming();
                // Income is hidden when it is missing or when FakturaApp.isAbsolut() is true, and
                // both its label and value are toggled together.
                if (income != null && !FakturaApp.isAbsolut()) {
                    totalsHolder.incomingName.setVisibility(View.VISIBLE);
                    totalsHolder.incoming.setVisibility(View.VISIBLE);
                    totalsHolder.incoming.setSum(income.getAmount(), income.getCurrency());
                } else {
                    totalsHolder.incomingName.setVisibility(View.GONE);
                    totalsHolder.incoming.setVisibility(View.GONE);
                }
                TotalAmount expenses = pfmStats.getExpenses();
                if (expenses != null) {
                    totalsHolder.expensesName.setVisibility(View.VISIBLE);
                    totalsHolder.expenses.setVisibility(View.VISIBLE);
                    double dExpenses = expenses.getAmount();
                    // Expenses are always shown as non-positive: 150 becomes -150, while -150 or 0
                    // stay as they are.
                    if (dExpenses > 0) {
                        dExpenses = -dExpenses;
                    }
                    totalsHolder.expenses.setSum(dExpenses, expenses.getCurrency());
                } else {
                    totalsHolder.expensesName.setVisibility(View.GONE);
                    totalsHolder.expenses.setVisibility(View.GONE);
                }
                break;
            default: // viewState
        }
    }

    public interface ClickListener {
        Context getContext();

        View getViewStateView();

        void onPfmLegendClick(int position);

        ImageWorker getImageWorker();
    }

    /**
     * Caches the legend row's child views so that binding does not repeat findViewById calls.
     */
    protected static class LegendHolder extends RecyclerView.ViewHolder {
        PfmImageView icon;
        SumTextView sum;
        TextView percent;
        TextView name;
        View divider;

        LegendHolder(View v) {
            super(v);
            this.icon = (PfmImageView) v.findViewById(R.id.icon);
            this.sum = (SumTextView) v.findViewById(R.id.sum);
            this.percent = (TextView) v.findViewById(R.id.percent);
            this.name = (TextView) v.findViewById(R.id.name);
            this.divider = v.findViewById(R.id.divider);
        }
    }

    /**
     * Caches the income and expense labels and values of the totals row.
     */
    protected static class TotalsHolder extends RecyclerView.ViewHolder {
        SumTextView incoming;
        TextView incomingName;
        SumTextView expenses;
        TextView expensesName;

        TotalsHolder(View v) {
            super(v);
            incoming = (SumTextView) v.findViewById(R.id.incoming);
            incomingName = (TextView) v.findViewById(R.id.incoming_name);
            expenses = (SumTextView) v.findViewById(R.id.expenses);
            expensesName = (TextView) v.findViewById(R.id.expenses_name);
        }
    }

}
