/*
 * Lists deposit products as cards, each holding a LinearLayout of term rows managed by hand.
 * Binding reuses the card's existing term views, inflates any that are missing and removes the
 * extras, so after binding the child count equals the product's term count. Cards and term rows
 * carry the product and term index in view tags, and the adapter is their shared click listener.
 * onClick forwards the product and term index to the ClickListener, which also supplies the
 * Context and the hasFilter flag. Cards are clickable only when the whole deposit can be chosen,
 * and term rows only when the product has more than one term.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.DepositProduct;
import ru.taltavia.faktura.multibank.model.DepositProductTerm;
import ru.taltavia.faktura.multibank.ui.view.DepositAmountIntervalView;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class DepositProductsAdapter extends RecyclerView.Adapter
        implements View.OnClickListener {

    private LayoutInflater inflater;
    private List<DepositProduct> products;
    /**
     * Also used during binding for its Context and hasFilter, so it must be non-null whenever
     * there are items.
     */
    private ClickListener listener;

    public interface ClickListener {
        boolean hasFilter();

        void onDepositProductClick(DepositProduct product, int position);

        Context getContext();
    }

    public DepositProductsAdapter(ClickListener listener, List<DepositProduct> data) {
        this.listener = listener;
        // Without a listener or context, products stays null and getItemCount returns 0.
        if (listener == null || listener.getContext() == null) {
            return;
        }
        inflater = LayoutInflater.from(listener.getContext());
        products = data;
    }

    @Override
    public int getItemCount() {
        return products == null ? 0 : products.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MultiDepositHolder(inflater.inflate(R.layout.deposit_product_for_open, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MultiDepositHolder multiDepositHolder = (MultiDepositHolder) holder;

        DepositProduct product = products.get(position);

        multiDepositHolder.name.setText(product.getName());
        multiDepositHolder.period.setText(product.getPeriod(listener.getContext()));
        multiDepositHolder.multicurrency.setText(product.getMultiCurrencyHint(listener.getContext()));
        // Without a filter, the card's margins are zeroed in place on its existing layout params.
        if (!listener.hasFilter()) {
            ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) multiDepositHolder.itemView.getLayoutParams();
            lps.setMargins(0, 0, 0, 0);
        }

        //update currencies list item
        int terms = product.getTerms().size();
        // Term i reuses child i when it exists. For example, a recycled card with 3 children bound
        // to a 2-term product reuses children 0 and 1, and the loop below removes child 2.
        for (int i = 0; i < terms; i++) {
            View old = multiDepositHolder.listView.getChildAt(i);
            View view = getDepositCurrency(old, product, i, multiDepositHolder.listView);
            // a freshly inflated term view has to be attached to the list
            if (view != old) {
                multiDepositHolder.listView.addView(view);
            }
        }
        // Removes from the end backwards so the indexes of the remaining children do not shift
        // during removal.
        for (int i = multiDepositHolder.listView.getChildCount() - 1; i >= terms; i--) {
            multiDepositHolder.listView.removeViewAt(i);
        }

        // The card gets no tag_position, so a card click reaches onClick without a term index.
        holder.itemView.setTag(R.id.tag_req_key, product);

        // Whole-deposit products get a selectable border and a clickable card with no dividers.
        // Other products get a plain border, an inert card and dividers between term rows.
        if (product.isCanChooseWholeDeposit()) {
            multiDepositHolder.listView.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
            UiUtils.setBackgroundResource(holder.itemView, R.drawable.selectable_border_bg);
            setListener(holder.itemView, true);
        } else {
            multiDepositHolder.listView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            UiUtils.setBackgroundResource(holder.itemView, R.drawable.border_bg);
            setListener(holder.itemView, false);
        }
    }

    @Override
    public void onClick(View view) {
        DepositProduct product = (DepositProduct) view.getTag(R.id.tag_req_key);
        Integer position = (Integer) view.getTag(R.id.tag_position);
        // Card clicks carry no position and report term 0. Term rows report their own index.
        if (position == null) {
            position = 0;
        }
        // Clicks on views without a product tag are ignored.
        if (product != null) {
            listener.onDepositProductClick(product, position);
        }
    }

    /**
     * Returns oldView itself when one is given. The caller compares the result with the old view
     * to decide whether a newly inflated row must be added.
     */
    private View getDepositCurrency(View oldView, DepositProduct product, int position, ViewGroup parent) {
        View view = oldView;
        if (view == null) {
            view = inflater.inflate(R.layout.deposit_product_term, parent, false);
        }
        // Uses a holder from the view's default tag when one is there. Otherwise it builds a new
        // holder over the same view to reach its child views.
        CurrencyDepositHolder holder = (CurrencyDepositHolder) view.getTag();
        if (holder == null) {
            holder = new CurrencyDepositHolder(view);
        }
        holder.setProduct(product, position);

        // With several terms, each row is separately selectable with a selectable background. A
        // single-term row gets no background and no click handling.
        if (product.getTerms().size() > 1) {
            holder.itemView.setTag(R.id.tag_position, position);
            UiUtils.setBackgroundResource(holder.itemView, R.drawable.common_selectable_bg);
            setListener(holder.itemView, true);
        } else {
            UiUtils.setBackgroundCompat(holder.itemView, null);
            setListener(holder.itemView, false);
        }
        return view;
    }

    private void setListener(View view, boolean enable) {
        // View.setOnClickListener makes a view clickable even when given null, so setClickable
        // afterwards is what actually turns clicks off.
        view.setOnClickListener(enable ? this : null);
        view.setClickable(enable);
    }

    protected static class MultiDepositHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView period;
        TextView multicurrency;
        LinearLayout listView;

        MultiDepositHolder(View v) {
            super(v);

            name = (TextView) v.findViewById(R.id.name);
            period = (TextView) v.findViewById(R.id.period);
            multicurrency = (TextView) v.findViewById(R.id.multicurrency);
            listView = (LinearLayout) v.findViewById(R.id.currencies_list);
        }
    }

    /**
     * Public, with a public setData, so a term row can be filled from outside this adapter.
     * setData also takes floating-rate periods.
     */
    public static class CurrencyDepositHolder extends RecyclerView.ViewHolder {

        SumTextView currency;
        protected TextView sumTitle;
        View rateLayout;
        TextView rate;
        DepositAmountIntervalView intervalView;
        SumTextView sum;

        public CurrencyDepositHolder(View v) {
            super(v);

            currency = (SumTextView) v.findViewById(R.id.currency);
            sumTitle = (TextView) v.findViewById(R.id.sum_title);

            rateLayout = v.findViewById(R.id.rate_layout);
            rate = (TextView) rateLayout.findViewById(R.id.rate);

            intervalView = (DepositAmountIntervalView) v.findViewById(R.id.interval_view);
            sum = (SumTextView) v.findViewById(R.id.sum);
        }

        void setProduct(DepositProduct product, int termPosition) {
            // These tags let onClick report both the product and the tapped term index.
            itemView.setTag(R.id.tag_req_key, product);
            itemView.setTag(R.id.tag_position, termPosition);

            DepositProductTerm term = product.getTerms().get(termPosition);
            Double sum = term.getMinDepositAmount();
            Currency currency = term.getMinDepositCurrency();
            // A missing minimum amount is shown as 0. If the minimum-amount currency is also
            // missing or has no code, the term's own currency is used instead. When an amount is
            // present, its currency is passed on as it is.
            if (sum == null) {
                sum = 0.0;
                if (currency == null || currency.getCode() == null) {
                    currency = term.getCurrency();
                }
            }
            // Periods is always null here, so setData takes the fixed-rate branch and shows the
            // max rate or a dash.
            setData(term.getCurrency(), term.getMaxRate(), null,
                    sum, currency);
            // Terms with a static amount get the exact-sum label. Others get the "from" label for
            // a minimum.
            sumTitle.setText(term.hasStaticDepositAmount() ?
                    R.string.detail_sum : R.string.sum_from);
        }

        public void setData(Currency currency, Double maxRate, List<DepositProductTerm.Period> periods,
                            Double sum, Currency currencySum) {
            this.currency.setCode(currency);
            // Non-null periods mark a floating-rate term. The rate line is hidden and the interval
            // view lists the periods instead.
            if (periods != null) { //floating
                rateLayout.setVisibility(View.GONE);
                intervalView.setVisibility(View.VISIBLE);
                intervalView.setAmountInterval(null, currency, periods,
                        R.string.period_of_deposit_floating);
            } else {
                // A missing max rate shows an em dash in the rate line rather than hiding it.
                if (maxRate != null) {
                    rateLayout.setVisibility(View.VISIBLE);
                    rate.setText(NumberUtils.formatPercent(maxRate));
                    intervalView.setVisibility(View.GONE);
                } else {
                    rateLayout.setVisibility(View.VISIBLE);
                    rate.setText("\u2014");
                    intervalView.setVisibility(View.GONE);
                }
            }
            // A null sum hides the sum field. setProduct always passes a non-null sum, so this
            // only applies to outside callers of setData.
            if (sum == null) {
                this.sum.setVisibility(View.GONE);
            } else {
                this.sum.setVisibility(View.VISIBLE);
                this.sum.setSum(sum, currencySum);
            }
        }
    }
}
