/*
 * Flattens a list of currency rates into a RecyclerView table of one header row followed by one
 * row per course value. The constructor fills two parallel lists, values and currencies, so that
 * currencies[k] is the currency of the rate that supplied values[k]. Binding reads both lists at
 * position - 1 because position 0 is always the header. With no context, no data, or a first rate
 * flagged isCb, both lists stay null and the adapter reports no rows at all.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.CourseValue;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.CurrencyRate;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class CoursesInTransfersAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    /**
     * Kept the same length as currencies. Both lists are null until the constructor fills them,
     * and getItemCount treats null as empty.
     */
    private List<CourseValue> values;
    private List<Currency> currencies;
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_ITEM = 1;

    public CoursesInTransfersAdapter(Context context, List<CurrencyRate> data) {
        inflater = context == null ? null : LayoutInflater.from(context);

        // Returning here leaves values null, so getItemCount gives 0. Only the first rate's isCb
        // flag decides this, not the flags of the others.
        if (inflater == null || data == null || data.isEmpty() || data.get(0).isCb()) {
            return;
        }

        // The capacity assumes about two values per rate. The lists grow past it when a rate has
        // more.
        currencies = new ArrayList<>(data.size() * 2);
        values = new ArrayList<>(data.size() * 2);
        for (CurrencyRate rate : data) {
            values.addAll(rate.getValues());
            // Adds the rate's currency once per value so the indexes stay aligned. A rate with 3
            // values adds its currency 3 times.
            for (int i = 0; i < rate.getValues().size(); i++) {
                currencies.add(rate.getCurrency());
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header. An empty list gives 0 rather than a lone header, and 4
        // values give 5 rows.
        return values == null || values.isEmpty() ? 0 : values.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != TYPE_TITLE) {
            return new RateListItem(inflater.inflate(R.layout.item_for_courses, parent, false));
        }
        return new HeaderItem(inflater.inflate(R.layout.header_for_courses, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RateListItem) {
            // Shifts past the header, so position 1 reads index 0 of both lists.
            Currency item = currencies.get(position - 1);
            CourseValue value = values.get(position - 1);

            RateListItem item1 = (RateListItem) holder;

            // Even positions are white and odd positions use the PFM colour, so the first item row
            // (position 1) is coloured.
            item1.itemView.setBackgroundColor(position % 2 == 0 ? Color.WHITE : UiUtils.PFM_BG_COLOR);
            item1.rateTitle.setText(value.getCurrency());
            item1.rateSubtitle.setText(value.getHint());
            // A missing buy or sale price shows a dash instead of a formatted sum.
            if (value.getBuy() == null) {
                item1.rateBuy.setText(R.string.dash);
            } else {
                // The sum is formatted with the currency of the rate that owned this value. The
                // value's own currency text is only used as the title.
                item1.rateBuy.setSum(value.getBuy(), item);
            }
            if (value.getSale() == null) {
                item1.rateSale.setText(R.string.dash);
            } else {
                item1.rateSale.setSum(value.getSale(), item);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the header. Every other position is a course value.
        return position == 0 ? TYPE_TITLE : TYPE_ITEM;
    }

    protected static class RateListItem extends RecyclerView.ViewHolder {
        TextView rateTitle;
        TextView rateSubtitle;
        SumTextView rateBuy;
        SumTextView rateSale;

        RateListItem(View v) {
            super(v);
            rateTitle = (TextView) v.findViewById(R.id.left_top);
            rateSubtitle = (TextView) v.findViewById(R.id.left_bottom);
            rateBuy = (SumTextView) v.findViewById(R.id.buy);
            rateSale = (SumTextView) v.findViewById(R.id.sale);
            // Every item row hides its divider.
            v.findViewById(R.id.divider).setVisibility(View.GONE);
        }
    }

    protected static class HeaderItem extends RecyclerView.ViewHolder {
        HeaderItem(View v) {
            super(v);
            // The header drops its top padding and gets a white background.
            v.findViewById(R.id.top_padding).setVisibility(View.GONE);
            v.findViewById(R.id.item).setBackgroundColor(Color.WHITE);
        }
    }
}
