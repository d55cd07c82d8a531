/*
 * Wraps a drop-down list control and adds a seek bar plus an optional leading image, so the user
 * can pick a list item by dragging. The two widgets are kept in step: dragging the bar selects the
 * item at that index, and selecting an item moves the bar to its position. The image comes from a
 * styled attribute; when none is given, the image and its left margin are hidden.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SpinnerAdapter;

import ru.taltavia.faktura.multibank.R;

public class SeekBarComboboxControl extends ComboboxControl implements SeekBar.OnSeekBarChangeListener {
	private ImageView imageView;
	private SeekBar seekBar;

	public SeekBarComboboxControl(Context context) {
		this(context, null);
	}

	public SeekBarComboboxControl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressWarnings( {"WeakerAccess"} )
	public SeekBarComboboxControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Index 0 of the styleable is read as a drawable resource id, and 0 means none was set.
		// This relies on findViews having already filled imageView before this point.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarControl, defStyleAttr, 0);
		int res = a.getResourceId(0, 0);
		if (res != 0)
			imageView.setImageResource(res);
		else {
			imageView.setVisibility(View.GONE);
			findViewById(R.id.left_margin).setVisibility(View.GONE);
		}

		// The TypedArray is returned to the system once the attribute has been read.
		a.recycle();
	}

	@Override
	protected void findViews() {
		super.findViews();
		if (divider != null) {
			// INVISIBLE keeps the divider's space in the layout while hiding it, and clearing the
			// reference drops it from this control.
			divider.setVisibility(View.INVISIBLE);
			divider = null;
		}

		imageView = findViewById(R.id.image);
		seekBar = findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected void setAdapter(int selection) {
		super.setAdapter(selection);
		final SpinnerAdapter adapter = value.getAdapter();
		// With no adapter, or fewer than two items, there is nothing to slide between, so the bar
		// is disabled.
		if (adapter == null || adapter.getCount() < 2)
			seekBar.setEnabled(false);
		else {
			seekBar.setEnabled(true);
			// Progress runs from 0 to count-1 so it maps one-to-one onto adapter positions. For
			// example, 5 items give progress 0..4.
			seekBar.setMax(adapter.getCount() - 1);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		super.onItemSelected(parent, view, position, id);
		// This is a programmatic change, so onProgressChanged receives fromUser=false and does not
		// select the item a second time.
		seekBar.setProgress(position);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags are forwarded, which prevents a feedback loop with onItemSelected.
		if (fromUser)
			value.setSelection(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	protected int getLayout() {
		return R.layout.form_spinner_with_seekbar;
	}
}
