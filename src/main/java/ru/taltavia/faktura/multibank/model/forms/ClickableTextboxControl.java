/*
 * Abstract text box that cannot be typed into: its value view loses focus and key input, and when
 * editable it becomes a clickable area whose clicks go to the subclass's onClick.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.UiUtils;

public abstract class ClickableTextboxControl extends TextboxControl implements View.OnClickListener
{
    public ClickableTextboxControl(Context context)
    {
        super(context);
    }

    public ClickableTextboxControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ClickableTextboxControl(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setDefValue(String defValue)
    {
        // not supported
    }

    @Override
    public void setReadOnly(boolean isReadOnly)
    {
        super.setReadOnly(isReadOnly);
        // Focus is turned off in both modes so the view never takes keyboard focus, and only
        // editable controls get the selectable background and this click listener.
        value.setFocusable(false);
        value.setFocusableInTouchMode(false);
        if (!isReadOnly)
        {
            UiUtils.setBackgroundResource(value, R.drawable.common_selectable_bg);
            value.setOnClickListener(this);
        }
        setInverseReadOnlyState(findViewById(R.id.container), isReadOnly);
    }

    @Override
    public Double getDoubleValue()
    {
        // Always null, so callers get no number from this control.
        return null;
    }

    @Override
    protected void findViews()
    {
        super.findViews();
        // Removing the key listener blocks typed input in addition to the focus settings in
        // setReadOnly.
        value.setKeyListener(null);
    }
}
