/*
 * Stops an enclosing scroll container from taking over touch gestures that start on the picker, so
 * its wheels can scroll. It does this by asking the parent not to intercept at the start of each
 * gesture.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.DatePicker;

/**
 * DatePicker который не позволяет скроллить охватывающему его ScrollView
 */
public class DatePickerScrollable extends DatePicker {

    public DatePickerScrollable(Context context) {
        super(context);
    }

    public DatePickerScrollable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatePickerScrollable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        // The request is made only on ACTION_DOWN, once per gesture, so it covers the whole
        // gesture that follows.
        if (action == MotionEvent.ACTION_DOWN) {
            // запрещаем отменять вложенному DatePicker'у текущее действие
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Returning false means the picker itself never intercepts, so its child views keep
        // receiving the events.
        return false;
    }
}
