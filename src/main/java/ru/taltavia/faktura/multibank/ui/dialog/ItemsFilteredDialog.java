/*
 * Lists parcelled items with a case-insensitive name filter and returns the tapped item to the
 * target fragment. It plugs into the FilterDialog base through addAllItems, createFiltereList,
 * getAdapter and getSelectedPosition. All four fill or read the shared filterItems list that the
 * adapter displays. getSelectedPosition also loads selectedKey from the arguments, and the adapter
 * uses that key to highlight the chosen item.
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
import ru.taltavia.faktura.multibank.model.Item;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class ItemsFilteredDialog extends FilterDialog {
  private static final String FILTERED_ITEMS_KEY = "filtered_items_key";
  private static final String LAST_SELECTED_ID_KEY = "last_selected_id_key";
  private List<Item> filterItems;
  /**
   * Holds -1 until getSelectedPosition loads the stored id. Until then, no row with a non-negative
   * id is highlighted.
   */
  private long selectedKey = -1;

  /**
   * request holds all items, and selectedKey is the id to locate and highlight. The base arguments
   * come from getParams.
   */
  public static FilterDialog newInstance(ArrayList<Item> request, String hint, int itemNumber, long selectedKey) {
    FilterDialog fragment = new ItemsFilteredDialog();
    Bundle args = getParams(hint, itemNumber);
    args.putParcelableArrayList(FILTERED_ITEMS_KEY, request);
    args.putLong(LAST_SELECTED_ID_KEY, selectedKey);
    fragment.setArguments(args);
    return fragment;
  }

  private List<Item> getSingleItems() {
    return getArguments().getParcelableArrayList(FILTERED_ITEMS_KEY);
  }

  private long getSelectedIdKey() {
    return getArguments().getLong(LAST_SELECTED_ID_KEY);
  }

  @Override
  public void onClick(View v) {
    // Only a target fragment that implements IFilteredListener receives the choice; with any other
    // target the tap does nothing. The item comes from the view tag set in onBindViewHolder, and a
    // back press then closes this screen.
    Fragment f = getTargetFragment();
    if (f instanceof IFilteredListener) {
      Item item = (Item) v.getTag();
      ((IFilteredListener) f).onItemClick(item.getName(), item.getId());

      getActivity().onBackPressed();
    }
  }

  @Override
  protected void addAllItems() {
    filterItems = getSingleItems();
  }

  @Override
  protected void createFiltereList(String filter) {
    // Rebuilds the list from the full argument list on every call and keeps any name that contains
    // the filter, ignoring case. Filter "mos" keeps "Moscow" but drops "Kazan".
    filterItems = new ArrayList<>(getSingleItems().size());
    for (Item item : getSingleItems()) {
      if (item.getName().toLowerCase().contains(filter.toLowerCase()))
        filterItems.add(item);
    }
  }

  @Override
  protected RecyclerView.Adapter getAdapter() {
    return new CheckedItemsAdapter(getContext());
  }

  @Override
  protected int getSelectedPosition() {
    // Returns the index of the stored id within the current, possibly filtered, list. It returns
    // -1 when that id is absent, for example after a filter has hidden it.
    selectedKey = getSelectedIdKey();
    for (int i = 0,c=filterItems.size();i < c;i++) {
      if (filterItems.get(i).getId() == selectedKey) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public void onScreenView() {
    Analytics.onScreenView("screen_service_region", null);
  }

  protected static class Holder extends RecyclerView.ViewHolder {
    TextView name;

    private Holder(View itemView) {
      super(itemView);
      name = itemView.findViewById(android.R.id.text1);
    }
  }

  protected class CheckedItemsAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;

    private CheckedItemsAdapter(Context cxt) {
      inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
      // Reports zero rows until addAllItems or createFiltereList has filled the list.
      return filterItems == null ? 0 : filterItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = inflater.inflate(R.layout.item, parent, false);
      // Each row sends its clicks to the dialog's onClick.
      v.setOnClickListener(ItemsFilteredDialog.this);
      return new Holder(v);
    }

    protected Item getItem(int position) {
      return filterItems.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
      Holder holder = (Holder) h;
      Item item = getItem(position);
      holder.name.setText(item.getName());
      // A row whose id matches selectedKey gets accent text and the selected background.
      boolean selected = selectedKey == item.getId();
      holder.name.setTextColor(selected ? UiUtils.ACCENT_TEXT : UiUtils.PRIMARY_TEXT);
      UiUtils.setBackgroundResource(holder.name, selected ? R.drawable.selectable_account_bg : R.drawable.selectable_item_bg);
      // The tag carries the bound item to onClick.
      holder.itemView.setTag(item);
    }
  }

  public interface IFilteredListener {
    void onItemClick(String item, long id);
  }
}
