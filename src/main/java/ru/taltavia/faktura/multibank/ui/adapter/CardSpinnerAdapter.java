/*
 * Shows Card items in a spinner, using the item_account row and a holder that extends
 * AccountsSpinnerAdapter.ViewHolder. Both the closed view and the dropdown rows are built by
 * getCard. The two cases differ only in whether the background is cleared and whether the divider
 * is shown. When the adapter is built with showSelectedBankInfo, the selected bank name is read
 * once and shown in each row's sum field.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Card;

public class CardSpinnerAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<Card> cards;

    /**
     * Stays null unless showSelectedBankInfo was true. It is read only in the constructor, so a
     * later bank change appears only in a newly built adapter.
     */
    private String bankName;

    public CardSpinnerAdapter(Context context, List<Card> cards, boolean showSelectedBankInfo) {
        this.inflater = LayoutInflater.from(context);
        this.cards = cards;
        if (showSelectedBankInfo) {
            this.bankName = BanksHelper.getSelectedBankName();
        }
    }

    @Override
    public int getCount() {
        return cards == null ? 0 : cards.size();
    }

    @Override
    public Card getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the card's account id, not its position.
        return getItem(position).getAccountId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner view always passes last = true, so its divider is always hidden.
        return getCard(position, convertView, parent, false, true);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Every dropdown row shows its divider except the final one. With 3 cards, positions 0 and
        // 1 show it and position 2 hides it.
        return getCard(position, convertView, parent, true, position == cards.size() - 1);
    }

    private View getCard(int position, View convertView, ViewGroup parent, boolean drop, boolean last) {
        Card card = getItem(position);
        View view;
        ViewHolder holder;
        // The holder is stored as the tag on inflation and cast back on reuse, so a convertView
        // must come from this adapter.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_account, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.setCard(card, bankName, true);
        holder.divider.setVisibility(last ? View.GONE : View.VISIBLE);
        if (!drop) {
            // Resource 0 removes the layout's background, but only for the closed view. Dropdown
            // rows keep it.
            view.setBackgroundResource(0);
        }
        return view;
    }

    public static class ViewHolder extends AccountsSpinnerAdapter.ViewHolder {

        public ViewHolder(View convertView) {
            super(convertView);
        }

        public void setCard(Card card, String bankName, boolean showType) {
            // Lets the parent holder fill its fields first, then replaces the name with the card's
            // own name.
            super.setData(card, null, showType, true, null, false);
            name.setText(card.getName());
            // The bank name replaces the sum text only when it is non-empty; otherwise the sum
            // keeps what setData wrote.
            if (!TextUtils.isEmpty(bankName)) {
                sum.setText(bankName);
            }
        }
    }
}
