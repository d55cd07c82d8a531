/*
 * Lists items supplied by a Host under SearchByServerAdapter's search flow, with an error-styled
 * empty view and rows showing a name, an optional hint and, for bank search, a bank logo. The Host
 * provides the items, the search string whose length getSearchLength reports, and the bank-search
 * flag, which also raises the minimum search length from 1 to 3 symbols. View type 2 is bound
 * here; other types go to the base class. The ImageWorker returned by each logo load is kept for
 * the next bind.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.BankSelectItem;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class ItemSearchByServerAdapter extends SearchByServerAdapter {

    private Host host;
    private ImageWorker bankLogoImageWorker;

    public ItemSearchByServerAdapter(Host host) {
        super(host);
        this.host = host;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder getEmptyHolder(ViewGroup parent) {
        // Reuses the empty_no_btn layout with the ErrorPageText style and no background.
        View empty = inflater.inflate(R.layout.empty_no_btn, parent, false);
        TextView emptyText = empty.findViewById(R.id.empty_text);
        UiUtils.setStyleCompat(emptyText, R.style.ErrorPageText);
        UiUtils.setBackgroundCompat(empty, null);
        return new FakeHolder(empty);
    }

    @Override
    protected int getSearchLength() {
        return host.getSearchString().length();
    }

    @Override
    protected int getItemSize() {
        return host.getItems() == null ? 0 : host.getItems().size();
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder getItemHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_with_logo, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            // Item rows use the position directly as an index into the host's items.
            case 2:
                ItemHolder itemHolder = (ItemHolder) holder;
                ComboboxAdapter.IItem item = host.getItems() == null ? null : host.getItems().get(position);
                bankLogoImageWorker = itemHolder.setData(item, bankLogoImageWorker, host.isBankSearch());
                break;

            default:
                super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getMinSymbolsForSearch() {
        return host.isBankSearch() ? 3 : 1;
    }

    public interface Host extends SearchByServerAdapter.Listener {
        List<? extends ComboboxAdapter.IItem> getItems();

        String getSearchString();

        boolean isBankSearch();
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView name;
        TextView hint;

        ItemHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.logo);
            name = itemView.findViewById(android.R.id.text1);
            hint = itemView.findViewById(android.R.id.text2);
        }

        public ImageWorker setData(ComboboxAdapter.IItem item, ImageWorker imageWorker, boolean isBankSearch) {
            name.setText(item.getName());
            itemView.setTag(item);

            // The logo is loaded only for a BankSelectItem during bank search, with
            // ic_another_bank as the fallback image.
            if (isBankSearch && item instanceof BankSelectItem) {
                imageWorker = ImageWorker.loadBankLogo(imageWorker, image, ((BankSelectItem) item).getIcon(),
                        R.drawable.ic_another_bank);
            }

            // Only a HintItem sets the second line.
            if (item instanceof ComboboxAdapter.HintItem) {
                hint.setText(((ComboboxAdapter.HintItem) item).getHint());
            }

            return imageWorker;
        }

        /**
         * Alternative binding that shows a single text and clears the logo.
         */
        public void setData(String hint) {
            name.setText(hint);
            image.setImageDrawable(null);
        }
    }
}
