/*
 * A form input that wraps an EditText in a TextInputLayout and fits its input type, formatting and
 * validation to plain text, integer, decimal or currency-sum fields. Sum fields are reformatted
 * through SumFormatHelper: REMOVE_NULLS mode when focus arrives, ADD_NULLS mode when it leaves,
 * and an edit pass after each keystroke that uses the space count captured just before the change.
 * The shared updating flag marks text changes the control makes itself, so the watcher and focus
 * listener skip them instead of reformatting recursively. Each edit is published to liveValue and,
 * once createHandler has been called, debounced into a commissionChanged call on a hosting
 * fragment.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.textfield.TextInputLayout;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.SumFormatHelper;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.forms.Field.Input;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;

public class TextboxControl extends ValidateControl implements TextWatcher, View.OnFocusChangeListener, Currency.Host, Handler.Callback {

    protected static final int MSG_SEARCH = 1;
    public static final int EMAIL = 33;
    protected static final int INTEGER = InputType.TYPE_CLASS_NUMBER;
    protected static final int FLOAT = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    /**
     * Debounce delay in milliseconds: the Host callback fires one second after the last edit.
     */
    protected static final long REQUEST_SEARCH_DELAY = 1000;
    protected TextInputLayout inputLayout;
    protected EditText value;
    protected boolean sum;
    protected SumTextView postfix;
    /**
     * Normalized value captured on focus gain and compared on focus loss to decide whether
     * onChangeEvent fires; reset to null after each focus loss.
     */
    protected String oldValue;
    /**
     * Starts at 2, the same value setCurrency falls back to when no currency is given.
     */
    protected int roundDecimals = 2;
    /**
     * Spaces before the first '.' in the text as it was just before the latest edit, passed to
     * SumFormatHelper.edit.
     */
    protected int countSpaces;
    /**
     * True while the control changes its own text, so afterTextChanged and onFocusChange ignore
     * those changes.
     */
    protected boolean updating;
    protected Handler handler;
    protected MutableLiveData<String> liveValue = new MutableLiveData<>();

    public TextboxControl(Context context) {
        this(context, null);
    }

    public TextboxControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextboxControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.Field, defStyle, 0);
        // Attributes are applied only if inputLayout has already been assigned by the time the
        // super constructor returns.
        if (inputLayout != null) {
            String hint = arr.getString(10);
            if (!TextUtils.isEmpty(hint)) {
                inputLayout.setHint(hint);
            }
            sum = arr.getBoolean(7, false);
            boolean digit = arr.getBoolean(4, false);
            // No Input is known here, so only the sum and digit flags choose the type; -1 leaves
            // the layout's own input type alone.
            int inputType = generateInput(sum, digit, null);
            if (inputType != -1) {
                value.setInputType(inputType);
            }
            int length = arr.getInt(8, 0);
            if (length > 0) setMaxLength(length);
            int minLength = arr.getInt(9, 0);
            if (minLength > 0) {
                addValidator(Validator.minLength(minLength));
            }
        }
        arr.recycle();
    }

    @Override
    protected int getLayout() {
        return R.layout.form_edittext;
    }

    /**
     * Restyles the field: smaller secondary-colored text, bottom padding only, no top margin on
     * the layout, and a fixed hint appearance and color.
     */
    public void setViceVerse() {
        value.setTextSize(14);
        value.setTextColor(getResources().getColor(R.color.secondary_text));
        int bottomPadding = FakturaApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.flexible_form_padding);
        value.setPadding(0, 0, 0, bottomPadding);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inputLayout.getLayoutParams();
        layoutParams.topMargin = 0;
        inputLayout.setLayoutParams(layoutParams);

        inputLayout.setHintTextAppearance(R.style.PrimaryText_MultiLine);
        int[][] states = {{android.R.attr.state_enabled}};
        int[] colors = new int[]{getResources().getColor(R.color.primary_text)};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        inputLayout.setDefaultHintTextColor(colorStateList);
    }

    @Override
    protected boolean isChildrenFocused() {
        return value.isFocused();
    }

    @Override
    protected boolean isChildrenFocusable() {
        // Focus can move here only if the control is visible and the EditText is both focusable
        // and enabled.
        return getVisibility() == VISIBLE && value.isFocusable() && value.isEnabled();
    }

    @Override
    protected void findViews() {
        inputLayout = findViewById(R.id.value_input_layout);
        value = findViewById(R.id.value);
        value.setOnFocusChangeListener(this);
        value.addTextChangedListener(this);
        postfix = findViewById(R.id.postfix);
    }

    @Override
    public void setField(Field field) {
        int inputType = generateInput(field.isSum(), field.isDigitOnly(), field.getInput());
        if (inputType != -1) {
            value.setInputType(inputType);
        }
        if (inputLayout != null) {
            inputLayout.setHint(field.getName());
        }
        setTooltip(field.getHint());

        super.setField(field);
        if (field.getInput() == Input.MEMO) {
            value.setSingleLine(false);
        }
    }

    /**
     * Also sets this.sum as a side effect. CURRENCYBOX forces sum on and a decimal type;
     * COUNTERBOX gives a decimal type but leaves sum off; digit alone gives an integer type;
     * otherwise -1.
     */
    protected int generateInput(boolean sum, boolean digit, Input input) {
        int type = -1;
        this.sum = sum || input == Input.CURRENCYBOX;
        if (this.sum || (input == Input.COUNTERBOX)) {
            type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else if (digit) {
            type = InputType.TYPE_CLASS_NUMBER;
        }
        return type;
    }

    /**
     * If the text has leading or trailing whitespace, the trimmed text is written back under
     * updating so the watcher skips it. Sum fields also drop grouping spaces, so "1 234.50" comes
     * back as "1234.50".
     */
    public String getValue() {
        String s = value.getText().toString().trim();
        int len = value.getText().length();
        if (s.length() < len) {
            updating = true;
            value.setText(s);
            updating = false;
        }
        return sum ? s.replace(" ", "") : s;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(value.getText()) || getVisibility() == GONE;
    }

    public void setDefValue(String defValue) {
        // An empty default is ignored, keeping whatever text is there.
        if (!TextUtils.isEmpty(defValue)) {
            if (isNumberField()) {
                Double v = NumberUtils.parseDouble(defValue, null);
                // A number field whose default does not parse is cleared rather than showing the
                // raw string.
                if (v == null) {
                    value.setText(null);
                } else if (this.sum) {
                    value.setText(NumberUtils.formatNumber(v));
                    SumFormatHelper.change(value, SumFormatHelper.ADD_NULLS, roundDecimals);
                } else {
                    value.setText(defValue);
                }
            } else {
                value.setText(defValue);
            }
        }
    }

    /**
     * Unlike setDefValue, an empty value clears the field.
     */
    public void setNewDefValue(String defValue) {
        if (TextUtils.isEmpty(defValue)) {
            value.setText(null);
        } else {
            setDefValue(defValue);
        }
    }

    public void setReadOnly(boolean readOnly) {
        boolean writable = !readOnly;
        value.setEnabled(writable);
        value.setFocusableInTouchMode(writable);
        // Read-only text may wrap to any number of lines; writable text is one horizontally
        // scrolling line. The lines are only reset when the count actually changes.
        int lines = readOnly ? Integer.MAX_VALUE : 1;
        if (value.getMaxLines() != lines) {
            value.setHorizontallyScrolling(writable);
            value.setMaxLines(lines);
        }
        if (divider != null) {
            divider.setVisibility(writable && !inverse ? VISIBLE : GONE);
        }
        setInverseReadOnlyState(findViewById(R.id.container), readOnly);
        if (inverse && inputLayout != null) {
            inputLayout.setHintTextAppearance(R.style.InverseInputPaymentLabel);
        }
    }

    @Override
    public boolean isReadOnly() {
        return !value.isEnabled();
    }


    public boolean validate() {
        // Decimal fields that are not sums validate as COUNTERBOX; the final flag tells the
        // validator whether the field is integer-only.
        Input type = sum ? Input.CURRENCYBOX : (value.getInputType() == FLOAT ? Input.COUNTERBOX : Input.TEXTBOX);
        // When checkValidators returns false, s is null and the field counts as valid.
        String s = checkValidators() ? Validator.validate(getContext(), validators, getValue(), type, (value.getInputType() == INTEGER)) : null;
        if (TextUtils.isEmpty(s)) {
            hideError(value.hasFocus());
            return true;
        }
        showError(s);
        return false;
    }


    public boolean isSum() {
        return sum;
    }

    /**
     * Exact comparisons: an input type with any extra flag, such as signed, is not treated as
     * numeric.
     */
    protected boolean isNumberField() {
        return value.getInputType() == InputType.TYPE_CLASS_NUMBER || value.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public void setInputType(int type) {
        value.setInputType(type);
    }

    public void clear() {
        value.setText(null);
    }

    @Override
    public void setCurrency(Currency currency) {
        // Only sum fields react. Without a currency the postfix is hidden and rounding goes back
        // to 2 decimals.
        if (isSum()) {
            int round;
            if (currency == null) {
                postfix.setVisibility(View.GONE);
                postfix.setText(null);
                round = 2;
            } else {
                postfix.setVisibility(View.VISIBLE);
                postfix.setCode(currency);
                round = currency.getRoundDecimals();
            }
            setRoundDecimals(round);
        }
    }

    /**
     * Reformats only when the precision changes: the editing form while focused, ADD_NULLS form
     * otherwise.
     */
    protected void setRoundDecimals(int decimals) {
        if (decimals != roundDecimals) {
            roundDecimals = decimals;
            if (value.hasFocus()) {
                SumFormatHelper.edit(value, roundDecimals, countSpaces);
            } else {
                SumFormatHelper.change(value, SumFormatHelper.ADD_NULLS, roundDecimals);
            }
        }
    }

    public void trim() {
        // The caret is restored but clamped, since trimming may shorten the text below its old
        // position.
        int pos = value.getSelectionEnd();
        String s = value.getText().toString().trim();
        value.setText(s);
        if (value.hasFocus()) {
            value.setSelection(Math.min(s.length(), pos));
        }
    }

    /**
     * Returns null when the value does not parse, including an empty field, and records the
     * exception.
     */
    public Double getDoubleValue() {
        String s = getValue();
        Double result = null;
        try {
            result = Double.valueOf(s);
        } catch (NumberFormatException ex) {
            FakturaApp.crashlytics.recordException(ex);
        }
        return result;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Counting stops at the first '.', so only the integer part counts: "12 345.6 7" gives 1.
        countSpaces = 0;
        for (int i = 0; i < charSequence.length(); i++) {
            if (charSequence.charAt(i) == ' ') {
                countSpaces++;
            }
            if (charSequence.charAt(i) == '.') {
                return;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Changes made by the control itself, including the SumFormatHelper pass below, stop here.
        if (updating) {
            return;
        }
        // Published before the sum formatting runs, so observers see the text exactly as typed.
        liveValue.setValue(editable.toString());
        updating = true;
        if (sum) SumFormatHelper.edit(value, roundDecimals, countSpaces);
        if (handler != null) {
            // Removing the pending message restarts the delay, so three edits within a second give
            // one callback a second after the last.
            handler.removeMessages(MSG_SEARCH);
            handler.sendEmptyMessageDelayed(MSG_SEARCH, REQUEST_SEARCH_DELAY);
        }
        updating = false;
        if ("amountForCrossService".equals(getTag()) && callable != null) {
            callable.methodToPass();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // IME options are set on every focus gain, even one caused by the control's own
            // updates.
            setImeOptions(value);
            if (updating) {
                return;
            }
            setAccent();
            updating = true;
            // Captured before REMOVE_NULLS runs, so it matches the ADD_NULLS form compared on
            // focus loss.
            oldValue = getValue();
            if (sum) SumFormatHelper.change(value, SumFormatHelper.REMOVE_NULLS, roundDecimals);
            updating = false;
        } else {
            if (updating) {
                return;
            }
            updating = true;
            // Formatting is applied before the comparison below, so the new value is compared in
            // the same form as oldValue.
            if (sum) SumFormatHelper.change(value, SumFormatHelper.ADD_NULLS, roundDecimals);
            updating = false;
            String value = getValue();
            if (oldValue != null && !oldValue.equals(value)) {
                onChangeEvent();
            } else {
                // An unchanged, empty field that shows no error is validated so a missing value is
                // reported when focus leaves.
                if (!hasError() && (value == null || value.isEmpty())) {
                    validate();
                }
                hideAccent();
            }
            oldValue = null;
        }
    }

    /**
     * Meaningful only while focused; oldValue is null at any other time.
     */
    public boolean isValueChanged() {
        return oldValue != null && !oldValue.equals(getValue());
    }

    public EditText getEditText() {
        return value;
    }

    /**
     * Replaces every existing filter, so calling it after setAllCaps drops the caps filter;
     * setAllCaps appends and keeps filters set earlier.
     */
    public TextboxControl setMaxLength(int maxLength) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        value.setFilters(FilterArray);
        return this;
    }

    public void setSigleLine(boolean singleLine) {
        value.setSingleLine(singleLine);
    }

    public void setAllCaps() {
        InputFilter[] preFilters = value.getFilters();
        InputFilter[] filters = new InputFilter[preFilters.length + 1];
        System.arraycopy(preFilters, 0, filters, 0, preFilters.length);
        filters[preFilters.length] = new InputFilter.AllCaps();
        value.setFilters(filters);
    }

    /**
     * When unfocused the change is reported through onChangeEvent. When focused the caret moves to
     * the end and the value is published directly; the focus-loss check then reports the change.
     */
    public void setValue(String newValue) {
        setNewDefValue(newValue);
        if (!value.isFocused()) {
            onChangeEvent();
        } else {
            value.setSelection(value.getText().length());
            liveValue.setValue(newValue);
        }
    }

    @Override
    public void setName(int resId) {
        if (inputLayout != null) {
            inputLayout.setHint(inputLayout.getContext().getString(resId));
        } else {
            super.setName(resId);
        }
    }

    public String getLabel() {
        if (inputLayout == null) {
            return super.getLabel();
        } else {
            // With an input layout, the floating hint serves as the label.
            CharSequence hint = inputLayout.getHint();
            return hint == null ? null : hint.toString();
        }
    }

    /**
     * Without this call afterTextChanged schedules nothing. The Handler is bound to the looper of
     * the calling thread.
     */
    public void createHandler() {
        handler = new Handler(this);
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == MSG_SEARCH) {
            if (fragment instanceof Host) {
                ((Host) fragment).commissionChanged();
            }
        }
        // Returning false lets the Handler run its own handleMessage as well.
        return false;
    }

    public LiveData<String> getLiveValue() {
        return liveValue;
    }

    public void setEmptyValue() {
        // Skips an already empty field, so no change event fires for it.
        if (!TextUtils.isEmpty(getValue())) {
            setValue("");
        }
    }

    /**
     * Implemented by the hosting fragment to receive the debounced notice that an edit has
     * settled.
     */
    public interface Host {
        void commissionChanged();
    }
}
