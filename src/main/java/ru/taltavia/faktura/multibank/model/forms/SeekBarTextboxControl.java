/*
 * Links a numeric text field to a seek bar so that each one drives the other. The bar's length is
 * split into equal segments, one between each pair of neighbouring entries in values, and amounts
 * are interpolated linearly within a segment. afterTextChanged moves the bar to match typed text,
 * and onProgressChanged writes the amount from a user drag back through setValue. The
 * trackingTouch flag keeps these two directions from feeding back into each other.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import ru.taltavia.faktura.multibank.R;

public class SeekBarTextboxControl extends TextboxControl implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Breakpoints read in ascending order; the last entry is the amount at full progress.
	 */
	private int[] values;

	private boolean trackingTouch;
	private ImageView imageView;
	private SeekBar seekBar;

	public SeekBarTextboxControl(Context context) {
		this(context, null);
	}

	public SeekBarTextboxControl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressWarnings( {"WeakerAccess"} )
	public SeekBarTextboxControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarControl, defStyleAttr, 0);

		int res = a.getResourceId(0, 0);
		if (res != 0)
			imageView.setImageResource(res);
		else {
			imageView.setVisibility(View.GONE);
			findViewById(R.id.left_margin).setVisibility(View.GONE);
		}

		a.recycle();
	}

	@Override
	protected void findViews() {
		super.findViews();
		if (divider != null) {
			divider.setVisibility(View.INVISIBLE);
			divider = null;
		}

		imageView = findViewById(R.id.image);
		seekBar = findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected int getLayout() {
		return R.layout.form_edittext_with_seekbar;
	}

	public void setValues(int[] values) {
		this.values = values;
		if (values == null || values.length < 2)
			seekBar.setEnabled(false);
		else
			seekBar.setEnabled(true);

		// With the bar disabled, the flag stays set, so text edits never try to move the bar.
		trackingTouch = !seekBar.isEnabled();
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (updating)
			return;

		super.afterTextChanged(s);
		Double amoutObj = getDoubleValue();
		if (trackingTouch)
			return;

		if (amoutObj == null)
			seekBar.setProgress(0);
		else {
			int amout = amoutObj.intValue();
			double progress;
			if (amout >= values[values.length - 1])
				progress = 1;
			else {
				// With values {0,100,1000}, an amount of 550 gives n=1, then 1+450/900=1.5,
				// divided by 2 is 0.75, so 75 on a bar of max 100.
				int n = 0;
				for (int i = 1; i < values.length; i++) {
					if (amout < values[i]) {
						n = i - 1;
						break;
					}
				}
				progress = (double) n;
				progress += (double) (amout - values[n]) / (double) (values[n + 1] - values[n]);
				progress /= (double) (values.length - 1);
			}

			seekBar.setProgress((int) (progress * (double) seekBar.getMax()));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			long newAmount;
			if (progress >= seekBar.getMax())
				newAmount = values[values.length - 1];
			else {
				double dProgress = (double) progress / (double) seekBar.getMax();

				// The reverse of the text mapping: 75 of 100 gives n=1, a step start of 0.5 and a
				// fraction of 0.5, so 100+900*0.5=550.
				int n = (int) ((double) (values.length - 1) * dProgress);
				double stepStart = (double) n / (double) (values.length - 1);
				double stepSize = 1.0 / (double) (values.length - 1);

				double stepFraction = ((dProgress - stepStart) / stepSize);

				newAmount = Math.round(values[n] + (double) (values[n + 1] - values[n]) * stepFraction);
			}

			// An amount of zero clears the field instead of showing 0.
			setValue(newAmount == 0 ? null : "" + newAmount);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		trackingTouch = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		trackingTouch = false;
	}
}
