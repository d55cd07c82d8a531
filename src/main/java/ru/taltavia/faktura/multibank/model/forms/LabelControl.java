/*
 * Shows a name/value pair inflated from form_text_view, optionally as a clickable row. Its styling
 * follows the static ValidateControl.inverse flag, which it reads when its views are built and
 * again in setAction.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class LabelControl extends RelativeLayout{

	private TextView name;
	private TextView value;

	public LabelControl(Context context) {
		super(context);
		initializeViews(context);
	}

	public LabelControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeViews(context);
	}

	private void initializeViews(Context context) {		
		LayoutInflater.from(context).inflate(R.layout.form_text_view, this);

		name = findViewById(R.id.name);
		value = findViewById(R.id.value);
		// The inverse flag is read when the views are built, so changing it later does not restyle
		// labels that already exist.
		if (ValidateControl.inverse) {
			findViewById(R.id.container).setBackgroundResource(R.drawable.item_bg_rounded_disabled_padding);
			name.setTextColor(Color.WHITE);
			name.setAllCaps(true);
		}
	}

	public void setValues(int nameRes, String value) {
		name.setText(nameRes);
		this.value.setText(value);
	}

	/**
	 * Hides the name and renders the text as HTML. LinkMovementMethod is needed for links in the
	 * text to respond to taps.
	 */
	public void setHtmlText(String text) {
		name.setVisibility(GONE);
		value.setText(UiUtils.getHtmlFromString(text));
		value.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public LabelControl hideName() {
		name.setVisibility(GONE);
		return this;
	}

	/**
	 * Shows the more_info indicator and makes the row clickable. In inverse mode the selectable
	 * background goes on the inner container; otherwise it goes on the whole view.
	 */
	public void setAction(OnClickListener listener) {
		findViewById(R.id.more_info).setVisibility(VISIBLE);
		if (ValidateControl.inverse) {
			findViewById(R.id.container).setBackgroundResource(R.drawable.item_bg_rounded_selectable);
		} else {
			setBackgroundResource(R.drawable.common_selectable_bg);
		}
		setOnClickListener(listener);
	}
}
