/*
 * Clickable search field that picks from a list of items held in memory, shown in a filtered
 * dialog. The list comes from the Field's values or from setItems. setDefValue selects the item
 * whose id matches the default value, ignoring case.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.SelectItemsFilteredDialog;

public class SearchByItemsControl extends SearchItemControl {

  protected ArrayList<? extends ComboboxAdapter.IItem> items;

  public SearchByItemsControl(Context context) {
    super(context);
  }

  public SearchByItemsControl(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SearchByItemsControl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setField(Field field) {
    super.setField(field);
    // This is a raw cast: the field values are assumed to be IItem instances, and a wrong element
    // type fails only when an item is read.
    items = ((ArrayList) field.getValues());
  }

  public void setItems(ArrayList<? extends ComboboxAdapter.IItem> items) {
    this.items = items;
    // Reapplies a default value stored before the items arrived, so setDefValue and setItems can
    // be called in either order.
    setDefValue(defValue);
  }

  @Override
  public void clear() {
    updateValue(null);
    defValue = null;
    items = null;
  }

  @Override
  public void setDefValue(String defValue) {
    this.defValue = defValue;
    if (items == null || TextUtils.isEmpty(defValue)) {
      return;
    }
    // Example: defValue "abc" selects an item with id "ABC". With no match, the current selection
    // stays as it is.
    for (int i = 0; i < items.size(); i++) {
      if (defValue.equalsIgnoreCase(items.get(i).getId())) {
        updateValue(items.get(i));
        return;
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (items == null || items.isEmpty()) {
      return;
    }
    ViewParent parent = getParent();
    // The dialog gets the parent's id, or 0 when the parent is not a View.
    int containerId = parent instanceof View ? ((View) parent).getId() : 0;

    Fragment dialog = SelectItemsFilteredDialog
        .newInstance(containerId, items, getLabel(), R.string.no_objects, getValue());
    dialog.setTargetFragment(fragment, getId());
    fragment.innerClick(dialog);
  }
}
