/*
 * Clickable form field whose value is a selected ComboboxAdapter item; getValue returns that
 * item's id. A click either calls the OpenSearchListener or opens a SearchItemFragment targeting
 * the host fragment, which hands the chosen item back through updateValue. updateValue shows the
 * item's name, and setValue then stores the item and notifies observers. The selected item
 * survives state saving through ItemSavedState.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.BankSelectItem;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.ui.fragment.SearchItemFragment;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class SearchItemControl extends ClickableTextboxControl implements ComboboxAdapter.ItemsContainer {

  private String type;

  private ImageView logo;
  private ComboboxAdapter.IItem item;

  private OpenSearchListener openSearchListener;
  private String valueOld;

  public SearchItemControl(Context context) {
    super(context);
  }

  public SearchItemControl(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SearchItemControl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // The label text, if any, doubles as the input hint.
    if (name.getText().length() > 0) {
      value.setHint(name.getText());
    }
  }

  @Override
  protected void findViews() {
    super.findViews();
    logo = findViewById(R.id.logo);
  }

  @Override
  public void setField(Field field) {
    super.setField(field);
    value.setHint(name.getText());
  }

  @Override
  public String getValue() {
    return item == null ? null : item.getId();
  }

  @Override
  public ComboboxAdapter.IItem getSelectItem() {
    return item;
  }

  public SearchItemControl updateValue(ComboboxAdapter.IItem item) {
    if (item != null) {
      // A bank item in the recent-bank search type shows its name on several lines, next to its
      // logo, with ic_another_bank as the placeholder.
      if (item instanceof BankSelectItem && "recent_search_bank_set".equals(type)) {
        value.setSingleLine(false);
        value.setText(item.getName());
        ImageWorker.loadBankLogo(null, logo, ((BankSelectItem) item).getIcon(),
            R.drawable.ic_another_bank);
        // shift the text right once to make room for the bank logo
        if (value.getTag() == null) {
          value.setPadding(value.getPaddingLeft() + Metrics.PFM_IMG_SIZE, value.getPaddingTop(), value.getPaddingRight(), value.getPaddingBottom());
          value.setTag(new Object());
        }
      } else {
        // valueOld keeps the text shown before this change so isValueChanged can compare against
        // it; the bank branch leaves it untouched.
        valueOld = value.getText().toString();
        value.setText(item.getName());
        String formHint =
            item instanceof ComboboxAdapter.FormHintItem ? ((ComboboxAdapter.FormHintItem) item).getFormHint() : null;
        error.setErrorHint(formHint);
      }

    } else {
      value.setText(null);
      error.setErrorHint(null);
    }
    // The label is hidden while the field is empty, and INVISIBLE keeps its space so the layout
    // does not jump.
    name.setVisibility(value.getText().length() == 0 ? INVISIBLE : VISIBLE);
    setValue(item);
    return this;
  }

  @Override public boolean isValueChanged() {
    // Returns false until some non-bank item has been set, since valueOld starts as null.
    return valueOld != null && !valueOld.equals(value.getText().toString());
  }

  private void setValue(ComboboxAdapter.IItem item) {
    String oldValue = getValue();
    this.item = item;
    hideError();
    // Listeners fire only when the id changes, except that with an OpenSearchListener set they
    // fire on every update, even for the same item. A null item still triggers callMethodToPass
    // but leaves liveValue unchanged.
    if (!StringUtils.compare(oldValue, getValue()) || openSearchListener != null) {
      callMethodToPass();
      if (item != null) {
        liveValue.setValue(item.toString());
      }
    }
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setOpenSearchListener(OpenSearchListener openSearchListener) {
    this.openSearchListener = openSearchListener;
  }

  @Override
  public void onClick(View view) {
    if (openSearchListener != null) {
      openSearchListener.onClick(getLabel(), getId());
    } else {
      // The hint button's tag, if there is one, is passed as extra data to the search screen.
      Object data = hintBtn == null ? null : hintBtn.getTag();
      Fragment dialog = SearchItemFragment
          .newInstance(type, getLabel(), data != null ? data.toString() : null);

      dialog.setTargetFragment(fragment, getId());
      fragment.innerClick(dialog);
    }
  }

  @Override
  protected int getLayout() {
    return R.layout.form_clickable_text;
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Parcelable superState = getViewSuperState();
    ItemSavedState ss = new ItemSavedState(superState);
    ss.item = item;
    return ss;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    if (!(state instanceof ItemSavedState)) {
      super.onRestoreInstanceState(state);
      return;
    }
    ItemSavedState ss = (ItemSavedState) state;
    // Restoring goes through updateValue, so text, label, error hint and listeners are refreshed
    // as if the item had been chosen again.
    updateValue(ss.item);
    super.onRestoreInstanceState(ss.getSuperState());
  }

  public static class ItemSavedState extends BaseSavedState {
    private ComboboxAdapter.IItem item;

    ItemSavedState(Parcelable superState) {
      super(superState);
    }

    private ItemSavedState(Parcel parcel) {
      super(parcel);
      // The item is read with BankSelectItem's class loader, and writeParcelable needs the item to
      // be Parcelable at runtime.
      item = parcel.readParcelable(BankSelectItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      parcel.writeParcelable(item, flags);
    }

    public static final Creator<ItemSavedState> CREATOR = new
        Creator<ItemSavedState>() {
          @Override
          public ItemSavedState createFromParcel(Parcel parcel) {
            return new ItemSavedState(parcel);
          }

          @Override
          public ItemSavedState[] newArray(int i) {
            return new ItemSavedState[i];
          }
        };
  }

  /**
   * Lets a host replace the default search screen; it receives the label and this view's id.
   */
  public interface OpenSearchListener {
    void onClick(String fieldName, int id);
  }
}
