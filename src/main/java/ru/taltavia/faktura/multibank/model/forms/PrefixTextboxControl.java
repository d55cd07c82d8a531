/*
 * Text field whose layout holds a PrefixEditText, so a fixed prefix can be shown before the typed
 * value.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.util.AttributeSet;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.view.PrefixEditText;

public class PrefixTextboxControl extends TextboxControl {
  public PrefixTextboxControl(Context context) {
    super(context);
  }

  public PrefixTextboxControl(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PrefixTextboxControl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected int getLayout() {
    return R.layout.form_edittext_with_prefix;
  }

  public void setPrefix(String prefix) {
    // If the inflated value view is not a PrefixEditText, setPrefix does nothing.
    if(value instanceof PrefixEditText) {
      ((PrefixEditText) value).setPrefix(prefix);
    }
  }
}
