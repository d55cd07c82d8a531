/*
 * Platform radio group that keeps the checked button a visible one. It stores its own copy of the
 * change listener so checkOnlyVisibleButton can call it directly when the selection does not
 * change. getVisibleCheckedId keeps the current choice if it is visible, then tries the first
 * visible RadioButton child, and falls back to NO_ID.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

public class RadioGroup extends android.widget.RadioGroup {

	private OnCheckedChangeListener listener;

	public RadioGroup(Context context) {
		super(context);
	}

	public RadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		super.setOnCheckedChangeListener(listener);
		this.listener = listener;
	}

	public void checkOnlyVisibleButton() {
		int checkedId = getCheckedRadioButtonId();
		int visibleCheckedId = getVisibleCheckedId();

		// The platform check() returns early for an id that is already checked, so the listener is
		// called by hand to let callers refresh anyway.
		if (checkedId == visibleCheckedId) {
			if (listener != null) {
				listener.onCheckedChanged(this, visibleCheckedId);
			}
		} else {
			// Passing NO_ID clears the selection when no button is visible.
			check(visibleCheckedId);
		}
	}

	private int getVisibleCheckedId() {
		int checkedId = getCheckedRadioButtonId();
		// When nothing is checked the id is NO_ID and the lookup returns null, so the scan below
		// runs.
		View checkedView = findViewById(checkedId);
		if (checkedView != null && checkedView.getVisibility() == VISIBLE) {
			return checkedId;
		}
		// If selected item is hidden, select first visible btn
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Only direct children are scanned; buttons nested inside other layouts are skipped.
			if (child instanceof RadioButton && child.getVisibility() == VISIBLE) {
				return child.getId();
			}
		}
		// If can't find visible button, return unknown id consts
		return View.NO_ID;
	}
}
