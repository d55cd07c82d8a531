/*
 * Shows a form field as a checkbox whose value is the string "1" or "0", on top of
 * ValidateControl, which provides the label name, the defValue and inverse fields and the fragment
 * that shows errors. setField decides whether the box is an agreement, and setAgreementText shows
 * the label as HTML. In that label a tap outside a link toggles the box, while links go through
 * UrlClickableSpan. In editable mode, container clicks and check changes are wired, and each
 * change calls onChangeEvent; validate refuses an agreement that is not checked. Everything except
 * the static isTrue works on the views looked up in findViews.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.text.Spannable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.UrlClickableSpan;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class CheckboxControl extends ValidateControl implements Checkable, CompoundButton.OnCheckedChangeListener
{
    public final static String TRUE = "1";
    public final static String FALSE = "0";
    protected View container;
    protected CompoundButton compoundButton;
    private boolean agreement;
    protected View space;

    /**
     * Treats a value as true when Boolean.valueOf accepts it, which means "true" in any case, or
     * when NumberUtils reads it as a number equal to 1. So "TRUE", "1" and "1.0" give true, and 0.
     * is the fallback passed to parseDouble.
     */
    static public boolean isTrue(String defValue)
    {
        return Boolean.valueOf(defValue) || NumberUtils.equals(1., NumberUtils.parseDouble(defValue, 0.));
    }

    public CheckboxControl(Context context)
    {
        this(context, null);
    }

    public CheckboxControl(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CheckboxControl(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void findViews()
    {
        container = findViewById(R.id.container);
        // The button is looked up inside container, not in the whole control.
        compoundButton = (CompoundButton) container.findViewById(R.id.value);
        space = findViewById(R.id.space);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.form_checkbox;
    }

    @Override
    public void setField(Field field)
    {
        super.setField(field);
        // Agreement mode depends only on the field's input type; setAgreementText can later
        // override it through its condition argument.
        agreement = field.getInput() == Field.Input.AGREEMENT;
        if (field.isFreeDocField())
        {
            setTooltip(field.getHint());
            // For free-document agreement fields, the label text comes from the field's default
            // value rather than its name.
            if (agreement) name.setText(field.getDefValue());
        }
        if (agreement) setAgreementText(name.getText().toString(), true);
    }

    @Override
    public String getValue()
    {
        return compoundButton.isChecked() ? TRUE : FALSE;
    }

    @Override
    public void setDefValue(String defValue)
    {
        this.defValue = defValue;
        // An empty or null default keeps the current checked state, but it is still stored in
        // defValue.
        if (!TextUtils.isEmpty(defValue)) compoundButton.setChecked(isTrue(defValue));
    }

    @Override
    protected void setReadOnly(boolean isReadOnly)
    {
        if (isReadOnly)
        {
            // In inverse mode a disabled rounded background is shown; otherwise the background is
            // cleared.
            container.setBackgroundResource(inverse ? R.drawable.item_bg_rounded_disabled_padding : 0);
            compoundButton.setEnabled(false);
        } else
        {
            if (inverse)
                container.setBackgroundResource(R.drawable.item_bg_rounded_selectable);
            container.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // stealNextAction can swallow a click, so a tap on the container does not
                    // always toggle the box.
                    if (!stealNextAction()) toggle();
                }
            });
            // Registers this control as the listener, which routes check changes to onChangeEvent;
            // setListener replaces it.
            compoundButton.setOnCheckedChangeListener(this);
        }
    }

    @Override
    protected boolean isReadOnly()
    {
        // Read-only state is not stored separately: it follows the button's enabled flag, which
        // the read-only branch turns off.
        return !compoundButton.isEnabled();
    }

    @Override
    public boolean validateSoft()
    {
        return true;
    }

    @Override
    public boolean validate()
    {
        if (agreement && !compoundButton.isChecked())
        {
            Object tag = getTag(R.id.tag_agreement_text);
            // A text stored by setValidateText wins; otherwise required_accept is formatted with
            // the current label.
            fragment.showValidateError(tag == null ? getContext().getString(R.string.required_accept, name.getText()) : tag.toString());
            return false;
        }
        return true;
    }

    protected static class CompoundButtonLinkMethod extends LinkMovementMethod
    {
        private CompoundButton compoundButton;

        CompoundButtonLinkMethod(CompoundButton compoundButton)
        {
            this.compoundButton = compoundButton;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
        {
            // Only a finger lift on a non-link part of the label, with the button enabled, toggles
            // the box. The super call still runs, so a link under the touch is handled by
            // LinkMovementMethod instead.
            if (event.getAction() == MotionEvent.ACTION_UP && compoundButton.isEnabled() && !isOnLink(widget, buffer, event))
            {
                compoundButton.toggle();
            }
            return super.onTouchEvent(widget, buffer, event);
        }

        private static boolean isOnLink(TextView widget, Spannable buffer, MotionEvent event)
        {
            Layout layout = widget.getLayout();
            if (layout == null) return false;
            // Turns view coordinates into text-layout coordinates by removing the total padding
            // and adding the scroll offset before finding the character offset.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            return buffer.getSpans(offset, offset, ClickableSpan.class).length > 0;
        }
    }

    public void setAgreementText(String agreementText, boolean condition)
    {
        agreement = condition;
        name.setText(UiUtils.getHtmlFromString(agreementText));
        name.setMovementMethod(new CompoundButtonLinkMethod(compoundButton));
        // The instanceof check guards the cast, so the URL spans are swapped only when the label
        // holds Spannable text.
        if (name.getText() instanceof Spannable)
        {
            Spannable text = (Spannable) name.getText();
            for (URLSpan span : name.getUrls())
            {
                // Each URLSpan is replaced by a UrlClickableSpan over the same range with the same
                // flags.
                text.setSpan(new UrlClickableSpan(span.getURL()), text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
                text.removeSpan(span);
            }
        }
    }

    /**
     * Set agreement text that appears when validation fails
     *
     * @param text full text of the form "Необходимо согласиться с %s" where %s is agreement name
     * @return this
     */
    public CheckboxControl setValidateText(String text)
    {
        setTag(R.id.tag_agreement_text, text);
        return this;
    }

    public void setListener(CompoundButton.OnCheckedChangeListener listener)
    {
        // Replaces the listener set in setReadOnly, so onChangeEvent no longer fires for this
        // button.
        compoundButton.setOnCheckedChangeListener(listener);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
    {
        onChangeEvent();
    }

    @Override
    public void setChecked(boolean b)
    {
        compoundButton.setChecked(b);
    }

    @Override
    public boolean isChecked()
    {
        return compoundButton.isChecked();
    }

    public boolean isVisibilityAndChecked()
    {
        // Hidden controls count as unchecked here even if their button is checked.
        return getVisibility() == VISIBLE && compoundButton.isChecked();
    }

    @Override
    public void toggle()
    {
        compoundButton.toggle();
    }

    public CheckboxControl hideSpace()
    {
        space.setVisibility(GONE);
        return this;
    }

    @Override
    protected void inverseName()
    {

    }
}
