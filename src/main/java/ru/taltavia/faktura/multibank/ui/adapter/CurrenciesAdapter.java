/*
 * Shows a set of currency chips and tracks the selected one, which is drawn with a selected oval
 * and white text. The adapter is the click listener of every chip. Each bound view carries its
 * Currency in the tag_req_key tag, and onClick reads it back, updates the selection and redraws
 * all items before notifying the optional ClickListener. The selection is also read and written
 * through the SSLayoutManager.SSAdapter getCurrent/setCurrent pair. When no selection is given,
 * the constructor picks the first currency.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.ui.inner.SSLayoutManager;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class CurrenciesAdapter extends RecyclerView.Adapter
        implements SSLayoutManager.SSAdapter, View.OnClickListener {

    private LayoutInflater inflater;
    private List<Currency> currencies;
    private ClickListener listener;
    /**
     * Compared with == in onClick and setProduct, so a chip is highlighted only when this is the
     * very same instance as an element of currencies.
     */
    private Currency selected;

    public interface ClickListener {
        void onCurrencyClick();
        Context getContext();
    }

    public CurrenciesAdapter(ClickListener listener, List<Currency> currencies, Currency selected) {
        // listener.getContext() is called before anything is stored, so a null listener fails
        // here.
        this(listener.getContext(), currencies, selected);
        this.listener = listener;
    }

    public CurrenciesAdapter(Context context, List<Currency> currencies, Currency selected) {
        // With a null context nothing is assigned. Currencies stays null, the item count is 0 and
        // the inflater is never used.
        if (context != null) {
            inflater = LayoutInflater.from(context);
            this.currencies = currencies;
            this.selected = selected;
            // Defaults the selection to the first currency only when none was passed and the list
            // is non-empty.
            if (this.selected == null && this.currencies != null && !this.currencies.isEmpty()) {
                this.selected = this.currencies.get(0);
            }
        }
    }

    @Override
    public int getItemCount() {
        return currencies == null ? 0 : currencies.size();
    }

    @Override
    public Currency getCurrent() {
        return selected;
    }

    @Override
    public void setCurrent(Parcelable item) {
        // The cast fails for any Parcelable that is not a Currency. A full refresh is needed so
        // that both the old and the new chip change style.
        selected = (Currency) item;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        Currency data = (Currency) v.getTag(R.id.tag_req_key);
        // Clicking the chip that is already selected changes nothing and does not call the
        // listener.
        if (data != selected) {
            selected = data;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onCurrencyClick();
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.deposit_product_currency, parent, false);
        // The adapter itself handles clicks on every chip view and tells them apart by the tag set
        // in setProduct.
        view.setOnClickListener(this);
        return new CurrencyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((CurrencyHolder) holder).setProduct(currencies.get(position), selected);
    }

    protected static class CurrencyHolder extends RecyclerView.ViewHolder {

        SumTextView currencyTextView;

        CurrencyHolder(View v) {
            super(v);
            currencyTextView = (SumTextView) v.findViewById(R.id.currency);
        }

        void setProduct(Currency currency, Currency selected) {
            // onClick reads this tag back to know which currency was tapped.
            itemView.setTag(R.id.tag_req_key, currency);

            currencyTextView.setCode(currency);

            int textColor;
            int bgRes;
            // Reference comparison, matching onClick. An equal but distinct Currency object is
            // drawn as unselected.
            if (currency == selected) {
                textColor = Color.WHITE;
                bgRes = R.drawable.oval_stroke_selected;
            } else {
                textColor = UiUtils.ACCENT_COLOR;
                bgRes = R.drawable.oval_stroke;
            }

            currencyTextView.setTextColor(textColor);
            UiUtils.setBackgroundResource(currencyTextView, bgRes);
        }
    }

}
