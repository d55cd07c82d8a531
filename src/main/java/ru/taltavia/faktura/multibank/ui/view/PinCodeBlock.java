/*
 * Collects a four-digit PIN and shows progress on four indicator views inflated from a layout.
 * enterDigit appends a digit and marks the next indicator, clearDigit undoes the latest one, and
 * the counter next is the index of the indicator to fill. setTransparent switches the drawables
 * used for both the empty and the filled states. flip spins the block around its X axis, clearing
 * the entered digits as the animation starts and restoring the rotation when it ends.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ru.taltavia.faktura.multibank.R;

public class PinCodeBlock extends LinearLayout implements Animator.AnimatorListener {
	/**
	 * Must match the number of indicator views bound in initViews.
	 */
	private static final int size = 4; // pin's length
	private View[] views = new View[size];
	private String pin = "";
	private int next = 0;
	private boolean invert;

	public PinCodeBlock(Context context) {
		super(context);
		initViews(context);
	}

	public PinCodeBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public PinCodeBlock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.pincode_block, this);
		views[0] = findViewById(R.id.one_pin_digit);
		views[1] = findViewById(R.id.two_pin_digit);
		views[2] = findViewById(R.id.three_pin_digit);
		views[3] = findViewById(R.id.four_pin_digit);
	}

	public void setTransparent() {
		invert = true;
		for (View v : views) {
			v.setBackgroundResource(R.drawable.pin_circle_transparent);
		}
	}

	/**
	 * @return true if views is fill
	 */
	public boolean enterDigit(String digit) {
		// Once all slots are filled, further digits are ignored and the block still reports itself
		// as full.
		if (next >= size) {
			return true;
		}
		// Post-increment marks the current slot and then advances; for example the third digit
		// marks views[2] and leaves next at 3.
		views[next++].setBackgroundResource(invert ? R.drawable.pin_circle_selected_transparent : R.drawable.pin_circle_selected);
		pin += digit;
		// True only on the call that fills the last slot.
		return next == size;
	}

	public boolean isFill() {
		return next >= size;
	}

	public void clearDigit() {
		if (next == 0) {
			return;
		}
		// Pre-decrement steps back first: with next at 3 the pin keeps its first two characters
		// and views[2] is reset. This assumes each digit string is one character long.
		pin = pin.substring(0, --next);
		views[next].setBackgroundResource(invert ? R.drawable.pin_circle_transparent : R.drawable.pin_circle);
	}

	public void clearAllDigits() {
		while (next != 0) {
			clearDigit();
		}
	}

	public void flip() {
		// Rotates from 0 to -180 degrees; this block is its own listener.
		ObjectAnimator oa = ObjectAnimator.ofFloat(this, "rotationX", 0, -180);
		oa.addListener(this);
		oa.start();
	}

	public String getPin() {
		return pin;
	}

	@Override
	public void onAnimationStart(Animator animation) {
		clearAllDigits();
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Puts the rotation back to zero so the block faces forward for the next entry.
		setRotationX(0);
	}

	@Override
	public void onAnimationCancel(Animator animation) {

	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}
}
