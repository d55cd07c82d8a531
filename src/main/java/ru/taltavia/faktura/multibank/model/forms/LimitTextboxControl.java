/*
 * A form text box for entering a spending limit. When a value and a spent amount both exist and
 * the field is not focused, the editor is hidden and a "spent X of Y" hint with a progress bar is
 * shown instead. setCurrentLimit stores the spent amount, default limit, maximum and currency,
 * then rebuilds the max-value validator through setMaxValue. Focus changes, setDefValue and taps
 * on the hint switch between editor and summary via formatData. The hint button opens LimitDialog
 * with the current figures, and the keyboard's Done action validates the field.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.ListIterator;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.ui.dialog.LimitDialog;
import ru.taltavia.faktura.multibank.ui.view.ProgressLayout;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class LimitTextboxControl extends TextboxControl implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Maximum exactly as passed to setCurrentLimit, kept apart from the validator value that
     * getMaxValue reads back.
     */
    private Double maxLimit;
    /**
     * Limit restored into the field when focus leaves it empty.
     */
    private Double setLimit;
    /**
     * Spent amount; while null, the editor stays visible and the progress bar is hidden.
     */
    private Double currentValue;
    private ProgressLayout progress;
    private Currency currency;
    private View container;
    private TextView hint;
    private View valueContainer;

    public LimitTextboxControl(Context context) {
        super(context);
    }

    public LimitTextboxControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitTextboxControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void findViews() {
        super.findViews();
        container = findViewById(R.id.container);
        valueContainer = findViewById(R.id.value_container);
        hint = findViewById(R.id.hint);
        findViewById(R.id.hint_btn).setOnClickListener(this);
        progress = findViewById(R.id.progress);

        // Routes keyboard actions here so Done validates the field and calls callMethodToPass.
        value.setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            validateSoft();
            callMethodToPass();
        }
        // Returning false leaves the action unconsumed, so the system's default Done handling
        // still runs.
        return false;
    }

    /**
     * Overridden with no body, so no inverse read-only change is applied for this layout.
     */
    @Override
    protected void setInverseReadOnlyState(View validateLayout, boolean readOnly) {

    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        // In read-only mode, taps on the summary hint no longer reopen the editor.
        hint.setOnClickListener(readOnly ? null : this);
        if (readOnly) {
            container.setBackgroundResource(R.drawable.field_disabled);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hint_btn) {
            // getFragmentManager is null while the fragment is detached, so the dialog is skipped
            // then.
            if (fragment.getFragmentManager() != null) {
                LimitDialog.newInstance(getReqKey(), currentValue, getDoubleValue(), maxLimit,
                        postfix.getText().toString(), roundDecimals)
                        .show(fragment.getFragmentManager(), "up");
            }
        } else {
            // Any other click (the summary hint) swaps back to the editor and puts the cursor
            // after the last character.
            valueContainer.setVisibility(VISIBLE);
            hint.setVisibility(GONE);
            value.requestFocus();
            value.setSelection(value.getText().length());
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        // Leaving focus with an empty or unparsable field restores setLimit; setDefValue then runs
        // formatData itself.
        if (!hasFocus && setLimit != null && getDoubleValue() == null) {
            setDefValue(String.valueOf(setLimit));
        } else {
            formatData();
        }
    }

    @Override
    public void setDefValue(String defValue) {
        super.setDefValue(defValue);
        formatData();
    }

    public Double getSourceMaxValue() {
        return maxLimit;
    }

    /**
     * @return the value of the max value validator, or null if there is none
     */
    public Double getMaxValue() {
        // Only the first MAXVALUE validator is read; an unparsable value gives null.
        if (validators != null) {
            for (Validator v : validators) {
                if (v.getType() == Validator.ValidatorType.MAXVALUE) {
                    final Double limit = NumberUtils.parseDouble(v.getValue(), null);
                    return limit;
                }
            }
        }
        return null;
    }

    /**
     * Set/update max value limit validator in the control.
     */
    public void setMaxValue(Double max) {
        if (validators != null) {
            // Removes every existing MAXVALUE validator so repeated calls never stack them.
            for (ListIterator<Validator> it = (ListIterator<Validator>) validators.listIterator();
                 it.hasNext(); ) {
                Validator v = it.next();
                if (v.getType() == Validator.ValidatorType.MAXVALUE) {
                    it.remove();
                }
            }
        }
        // A null max only removes the limit; the earlier error hint is left as it was.
        if(max != null){
            // Without a currency, the message speaks of an operation count; otherwise the amount
            // is followed by the currency postfix.
            if(currency == null)
                setErrorHint(getContext().getString(R.string.limit_max_operations, NumberUtils.formatAnySum(max, roundDecimals)));
            else
                setErrorHint(getContext().getString(R.string.limit_max, NumberUtils.formatAnySum(max, roundDecimals), postfix.getText()));
            addValidator(Validator.maxValue(max));
        }
    }

    public void setCurrentLimit(Double spent, Double limitTo, Double maxLimit, Currency currency) {
        currentValue = spent;
        setLimit = limitTo;
        this.maxLimit = maxLimit;
        progress.setVisibility(spent != null ? VISIBLE : GONE);
        this.currency = currency;
        postfix.setCode(currency);
        // Rounding must be set before setMaxValue, which formats the maximum with roundDecimals.
        setRoundDecimals(currency != null ? currency.getRoundDecimals() : 0);
        setMaxValue(this.maxLimit);
    }

    private void formatData() {
        Double value = getDoubleValue();
        // The editor is shown when there is no value, no spent amount, or the field has focus.
        if (value == null || currentValue == null || this.value.hasFocus()) {
            valueContainer.setVisibility(VISIBLE);
            hint.setVisibility(GONE);
        } else {
            String current = NumberUtils.formatAnySum(currentValue, roundDecimals);
            String max = NumberUtils.formatAnySum(value, roundDecimals);
            // Progress is spent over limit: 250 spent of 1000 gives 0.25.
            progress.setCurrentProgress(currentValue / value);
            hint.setText(getContext().getString(R.string.limit_spent_of, current, postfix.getText(), max, postfix.getText()));

            valueContainer.setVisibility(GONE);
            hint.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void setState(int color) {
        // Read-only always shows the disabled background, whatever colour is passed.
        if (isReadOnly()) {
            container.setBackgroundResource(R.drawable.field_disabled);
        } else {
            int resource;
            // The accent colour means focused and the error colour means error; any other colour
            // gets the normal background.
            if (color == UiUtils.ACCENT_COLOR) resource = R.drawable.field_focused;
            else if (color == UiUtils.ERROR_COLOR) resource = R.drawable.field_error;
            else resource = R.drawable.field_normal;

            container.setBackgroundResource(resource);
        }
    }

    @Override
    protected int getLayout() {
        // This layout supplies the container, value_container, hint, hint_btn and progress views
        // that findViews looks up.
        return R.layout.form_limit;
    }
}
