/*
 * Edit text that keeps a fixed prefix at the start of its content. It watches its own changes.
 * onTextChanged records whether the edit deleted the last prefix character or pasted several
 * characters right after the prefix, and afterTextChanged uses those flags to rebuild the text
 * with the prefix in front. onSelectionChanged keeps the cursor and selection out of the prefix.
 * setPrefix swaps an old prefix for a new one in the current text.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import ru.taltavia.faktura.multibank.util.StringUtils;

public class PrefixEditText extends AppCompatEditText implements TextWatcher {

	private String prefix;
	/**
	 * Guards afterTextChanged against re-entry, since its own setText fires the watcher again.
	 */
	private boolean isEdited;
	private boolean isRemoveLastPrefixSymbol;
	private boolean isPasteFromStartPrefix;

	public PrefixEditText(Context context) {
		this(context, null);
	}

	public PrefixEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PrefixEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addTextChangedListener(this);
	}

	public void setPrefix(String prefix) {
		if (StringUtils.compare(this.prefix, prefix)) {
			return;
		}
		String text = getText().toString();
		// The old prefix is stripped only if the text really starts with it, so user text is never
		// cut.
		if (!TextUtils.isEmpty(this.prefix) && text.startsWith(this.prefix)) {
			text = text.substring(this.prefix.length());
		}
		this.prefix = prefix;
		if (!TextUtils.isEmpty(this.prefix)) {
			text = this.prefix + text;
		}
		setText(text);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// With no prefix the value -1 makes both checks below need a negative start, so neither
		// flag can be set.
		int prefixLength = prefix == null ? -1 : prefix.length();
		// With prefix "+7", deleting the character at index 1 reports count 0 and start 1, which
		// sets this flag.
		isRemoveLastPrefixSymbol = count == 0 && start == prefixLength - 1;
		// A paste of more than one character placed right after the prefix.
		isPasteFromStartPrefix = count > 1 && start == prefixLength;
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		if (!TextUtils.isEmpty(prefix) && !isEdited && (!text.startsWith(prefix) || isPasteFromStartPrefix)) {
			isEdited = true;

			int prefixLength = prefix.length();
			if (isRemoveLastPrefixSymbol) {
				// With prefix "+7", deleting the 7 from "+7123" leaves "+123"; substring(1) gives
				// "123" and the result is "+7123" again.
				text = prefix + text.substring(prefixLength - 1);
			} else if (isPasteFromStartPrefix && text.startsWith(prefix, prefixLength)) {
				// If the pasted text carries the prefix itself, as in "+7+7999", the leading copy
				// is dropped to give "+7999".
				text = text.substring(prefixLength);
			}
			// Covers any other edit that broke the prefix, such as clearing all the text, by
			// putting the prefix back in front.
			if (!text.startsWith(prefix)) {
				text = prefix + text;
			}

			setText(text);
			setSelection(text.length());
			isEdited = false;
		}
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		if (TextUtils.isEmpty(prefix)) {
			return;
		}
		// Capping by length keeps the selection valid while the text is shorter than the prefix.
		int min = Math.min(length(), prefix.length());
		if (selStart < min || selEnd < min) {
			// With a two-character prefix, a tap at 0 becomes (2,2) and a drag over 0..5 becomes
			// 2..5. The next callback then starts at or after the prefix, so the call does not
			// repeat.
			int max = Math.max(min, selEnd);
			setSelection(min, max);
		}
	}
}
