/*
 * A phone-number form control for international numbers that keeps the field's text prefixed with
 * a plus sign. Typed text passes through afterTextChanged, which adds a missing plus and then
 * looks up a matching contact for the name and icon. Losing focus turns bare Russian-style numbers
 * into ones with the 7 country code. The shared updating flag marks writes made by the control
 * itself, so afterTextChanged skips them. setField and the value methods rely on phoneValue, which
 * findViews assigns.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.StringUtils;

public class ForeignPhoneControl extends PhoneControl {

    /**
     * Same view as the inherited value field once findViews has run.
     */
    protected EditText phoneValue;

    public ForeignPhoneControl(Context context) {
        super(context);
    }

    public ForeignPhoneControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForeignPhoneControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void findViews() {
        super.findViews();
        // Hides the inherited layout before inputLayout and value are pointed at this layout's
        // phone views.
        inputLayout.setVisibility(View.INVISIBLE);
        inputLayout = findViewById(R.id.phone_value_input_layout);
        value = findViewById(R.id.phone_value);
        value.setOnFocusChangeListener(this);
        value.addTextChangedListener(this);
        phoneValue = value;
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        sum = false;
        hintBtn.setVisibility(GONE);
        // The person button shows only if a click listener is already attached.
        personBtn.setVisibility(personBtn.hasOnClickListeners() ? VISIBLE : GONE);
        personIcon.setVisibility(VISIBLE);

        // The plus is not among the accepted keys; afterTextChanged inserts it instead.
        phoneValue.setKeyListener(new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return new char[]{ ' ', '-', '(', ')', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_PHONE;
            }
        });

        phoneValue.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        if (inverse)
            personName.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_subtext));
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (updating)
            return;
        // setText calls this method again with the prefixed text, which then passes this check;
        // for example, "7916" becomes "+7916".
        if(!s.toString().startsWith("+")) {
            phoneValue.setText(String.format("+%s", s));
            if(phoneValue.hasFocus())
                Selection.setSelection(phoneValue.getText(), phoneValue.getText().length());
        }
        retrieveContactRecord(personName, personIcon, getValue());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            super.onFocusChange(v, true);
            if (phoneValue.getText().length() == 0)
                phoneValue.setText("+");
        } else {
            String valueStr = phoneValue.getText().toString();
            // A lone plus left over from focusing is cleared, and updating stops afterTextChanged
            // from adding it back.
            if("+".equals(valueStr)) {
                updating = true;
                phoneValue.setText(null);
                updating = false;
            } else {
                valueStr = valueStr.replaceAll("[^\\d.]", "");
                String correctedValue = null;
                // For example, "9161234567" gets a 7 in front, and "89161234567" becomes
                // "79161234567"; other lengths stay as typed.
                if (valueStr.length() == 10 && valueStr.startsWith("9"))
                    correctedValue = "7" + valueStr;
                else if (valueStr.length() == 11 && valueStr.startsWith("8"))
                    correctedValue = "7" + valueStr.substring(1);

                if(correctedValue != null) {
                    // With updating set, this write skips afterTextChanged, so neither the plus
                    // check nor the contact lookup runs on it.
                    updating = true;
                    phoneValue.setText(StringUtils.formatRussianPhone(correctedValue));
                    updating = false;
                }
            }
            // The parent handles focus loss only after any correction has been written.
            super.onFocusChange(v, false);
        }
    }

    @Override
    public void setDefValue(String defValue) {
        // Empty defaults are ignored rather than clearing the field.
        if (!TextUtils.isEmpty(defValue))
            setValue(defValue);
    }

    @Override
    public String getValue() {
        return phoneValue.getText().toString();
    }

    @Override
    public void setValue(String value) {
        updating = true;
        phoneValue.setText(null);
        updating = false;
        if (TextUtils.isEmpty(value)) return;
        boolean hasPlus = value.startsWith("+");
        value = value.replaceAll("[^\\d.]", "");
        // Only an 11-digit number without a plus that starts with 8 is rewritten: "8 916
        // 123-45-67" becomes "+79161234567", while "+8..." keeps its 8.
        String correctedValue = (!hasPlus && value.length() == 11 && value.startsWith("8"))
                ? "7" + value.substring(1)
                : value;
        // This write runs without updating, so afterTextChanged performs its contact lookup.
        this.value.setText(String.format("+%s", correctedValue));
        // The change event fires here only when the field is not focused.
        if (!this.value.isFocused()) {
            onChangeEvent();
        }
    }

    @Override
    protected int generateInput(boolean mask, boolean locked, Field.Input input) {
        // Always returns phone input; the mask, locked and input arguments are ignored.
        return InputType.TYPE_CLASS_PHONE;
    }

    @Override
    protected int getLayout() {
        return R.layout.form_foreign_phone;
    }
}
