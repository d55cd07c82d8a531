/*
 * Shows the actions of a FreeDoc as a list in a bottom sheet and passes the tapped one to the
 * detail fragment it was created for. The document travels in the arguments. Each row is tagged
 * with its Item, which onClick reads back after dismissing the sheet.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Item;
import ru.taltavia.faktura.multibank.model.freedoc.FreeDoc;
import ru.taltavia.faktura.multibank.ui.fragment.FreeDocDetailFragment;

public class OfferActionPopup extends BottomSheetDialogFragment implements View.OnClickListener {

    private static final String OFFER_FOR_POPUP = "offer_for_popup";

    public static OfferActionPopup newInstance(FreeDoc offer, FreeDocDetailFragment detailFragment) {
        OfferActionPopup dialogFragment = new OfferActionPopup();
        Bundle bundle = new Bundle();
        bundle.putParcelable(OFFER_FOR_POPUP, offer);
        dialogFragment.setArguments(bundle);
        // onClick casts the target to FreeDocDetailFragment, and creation through this method is
        // what makes that cast hold.
        dialogFragment.setTargetFragment(detailFragment, 42);
        return dialogFragment;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View view = View.inflate(getContext(), R.layout.recycler_view, null);
        RecyclerView items = (RecyclerView) view.findViewById(R.id.recycler);
        items.setHasFixedSize(true);
        items.setLayoutManager(new LinearLayoutManager(getContext()));
        FreeDoc popupMenuItem = getArguments().getParcelable(OFFER_FOR_POPUP);
        // A missing document gives a null list, which the adapter shows as zero rows.
        items.setAdapter(new ItemsAdapter(getContext(), popupMenuItem == null ? null : popupMenuItem.getActions()));
        dialog.setContentView(view);
    }

    @Override
    public void onClick(View v) {
        // The sheet is dismissed before the action is forwarded to the target.
        FreeDocDetailFragment targetFragment = (FreeDocDetailFragment) getTargetFragment();
        dismiss();
        targetFragment.onActionClick((Item) v.getTag());
    }

    protected static class Holder extends RecyclerView.ViewHolder {
        TextView name;


        Holder(View view) {
            super(view);
            // Reads the standard text1 view of the row layout.
            name = (TextView) view.findViewById(android.R.id.text1);
        }
    }

    protected class ItemsAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        private List<Item> items;

        private ItemsAdapter(Context context, List<Item> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so onBindViewHolder is never reached for it.
            return items == null ? 0 : items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            View view = inflater.inflate(R.layout.item, parent, false);
            // Every row shares the popup as its click listener, and the tag set in
            // onBindViewHolder tells the rows apart.
            view.setOnClickListener(OfferActionPopup.this);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Holder h = (Holder) holder;
            Item model = items.get(position);
            h.name.setText(model.getName());
            // Overwritten on each bind because holders are reused.
            h.itemView.setTag(model);
        }
    }
}
