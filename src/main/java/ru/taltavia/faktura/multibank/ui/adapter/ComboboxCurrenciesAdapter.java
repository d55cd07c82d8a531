/*
 * Lists Currency objects with the platform simple_list_item_1 layout, showing each currency's
 * code. The ListItem holder is created when a row is inflated and stored as its tag, then rebound
 * whenever the row is reused. A null list counts as empty.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.model.Currency;

public class ComboboxCurrenciesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    private List<Currency> currencies;

    public ComboboxCurrenciesAdapter(Context context, List<Currency> currencies) {
        this.inflater = LayoutInflater.from(context);
        this.currencies = currencies;
    }

    @Override
    public int getCount() {
        return currencies == null ? 0 : currencies.size();
    }

    @Override
    public Currency getItem(int position) {
        return currencies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, whatever its position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            convertView.setTag(new ListItem(convertView));
        }
        ListItem listItem = (ListItem) convertView.getTag();
        listItem.setCurrency(currencies.get(position));

        return convertView;
    }

    protected static class ListItem {
        TextView name;

        ListItem(View convertView) {
            name = (TextView) convertView.findViewById(android.R.id.text1);
        }

        void setCurrency(Currency currency) {
            // Only the currency code is shown.
            name.setText(currency.getCode());
        }
    }
}
