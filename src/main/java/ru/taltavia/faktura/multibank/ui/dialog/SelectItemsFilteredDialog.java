/*
 * Presents a searchable list on top of FilterDialog and hands the clicked item back to a control
 * inside the target fragment. The full list lives in the arguments. addAllItems and
 * createFiltereList fill filterItems, which CheckedItemsAdapter renders, and getSelectedPosition
 * sets selectedKey so the adapter can highlight the last chosen id. Each row carries its item as
 * its tag, and the dialog itself is the row click listener.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.forms.SearchByItemsControl;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.ui.fragment.SearchItemFragment;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class SelectItemsFilteredDialog extends FilterDialog {

	private static final String PARENT_ID = "parent_id";

	private static final String FILTERED_ITEMS_KEY = "filtered_items_key";
	private static final String LAST_SELECTED_ID_KEY = "last_selected_id_key";

	private List<ComboboxAdapter.IItem> filterItems;

	private String selectedKey;

	public static FilterDialog newInstance(int parentId, ArrayList<? extends ComboboxAdapter.IItem> items,
										   String hint, int title, String lastSelectedId) {

		FilterDialog dialog = new SelectItemsFilteredDialog();
		Bundle bundle = getParams(hint, title);
		bundle.putInt(PARENT_ID, parentId);
		bundle.putParcelableArrayList(FILTERED_ITEMS_KEY, items);
		bundle.putString(LAST_SELECTED_ID_KEY, lastSelectedId);
		dialog.setArguments(bundle);
		return dialog;
	}

	private List<ComboboxAdapter.IItem> getSingleItems() {
		Bundle b = getArguments();
		return b.getParcelableArrayList(FILTERED_ITEMS_KEY);
	}

	@Override
	public void onClick(View v) {
		Fragment parentFragment = getTargetFragment();
		// Clicks do nothing unless the target fragment is a NestedHost. The control is looked up
		// by the parent id from the arguments together with the target request code.
		if (parentFragment instanceof SearchItemFragment.NestedHost) {
			Bundle b = getArguments();
			int parentId = b.getInt(PARENT_ID);
			final View childById = ((SearchItemFragment.NestedHost) parentFragment)
							.getChildById(parentId, getTargetRequestCode());

			if (childById instanceof SearchByItemsControl) {
				((SearchByItemsControl) childById).updateValue((SelectItem) v.getTag());
			}
			// onBackPressed runs only on the NestedHost path, after the control has been updated.
			onBackPressed();
		}
	}


	@Override
	protected void addAllItems() {
		filterItems = getSingleItems();
	}

	@Override
	protected void createFiltereList(String filter) {
		// Matching is a case-insensitive substring test on the name, or on the address when one
		// exists. For example, filter "park" keeps both an item named "Park Lane" and one whose
		// address contains "Parkway".
		filterItems = new ArrayList<>(getSingleItems().size());
		for (ComboboxAdapter.IItem item : getSingleItems()) {
			if (item.getName().toLowerCase().contains(filter.toLowerCase()) ||
							(item.getAddress() != null && item.getAddress().toLowerCase().contains(filter.toLowerCase())))
				filterItems.add(item);
		}
	}

	@Override
	protected RecyclerView.Adapter getAdapter() {
		return new CheckedItemsAdapter(getContext());
	}

	@Override
	protected int getSelectedPosition() {
		Bundle b = getArguments();
		// Besides returning an index into the current filterItems, this stores selectedKey for the
		// adapter. An id not in the filtered list, or no id at all, gives -1.
		selectedKey = b.getString(LAST_SELECTED_ID_KEY);
		for (int i = 0; i < filterItems.size(); i++) {
			if (selectedKey != null
							&& selectedKey.equalsIgnoreCase(filterItems.get(i).getId()))
				return i;
		}
		return -1;
	}

	protected static class Holder extends RecyclerView.ViewHolder {
		TextView name;
		TextView hint;

		private Holder(View itemView) {
			super(itemView);
			name = itemView.findViewById(android.R.id.text1);
			hint = itemView.findViewById(android.R.id.text2);
		}
	}

	protected class CheckedItemsAdapter extends RecyclerView.Adapter {

		private LayoutInflater inflater;

		private CheckedItemsAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getItemCount() {
			// filterItems stays null until addAllItems or createFiltereList runs, so the adapter
			// reports zero rows until then.
			return filterItems == null ? 0 : filterItems.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.item_with_logo, parent, false);
			view.setOnClickListener(SelectItemsFilteredDialog.this);
			return new Holder(view);
		}

		protected ComboboxAdapter.IItem getItem(int position) {
			return filterItems.get(position);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			Holder h = (Holder) holder;

			ComboboxAdapter.IItem item = getItem(position);
			h.name.setText(item.getName());

			// Ids are compared ignoring case, the same test getSelectedPosition uses, so the
			// highlighted row matches the reported position.
			boolean isSelected = selectedKey != null && selectedKey.equalsIgnoreCase(item.getId());

			h.name.setTextColor(isSelected ? UiUtils.ACCENT_TEXT : UiUtils.PRIMARY_TEXT);
			UiUtils.setBackgroundResource(h.itemView, isSelected
							? R.drawable.selectable_account_bg
							: R.drawable.selectable_item_bg);

			// Only HintItem rows set the second text line.
			if (item instanceof ComboboxAdapter.HintItem)
				h.hint.setText(((ComboboxAdapter.HintItem) item).getHint());

			// onClick reads this tag back, so it is set on every bind to follow the item now shown
			// by a recycled view.
			h.itemView.setTag(item);
		}
	}
}
