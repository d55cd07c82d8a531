/*
 * Text view that shows either an error message in the error color or a standing hint in the
 * secondary color; the error state is marked by a tag rather than a field.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import ru.taltavia.faktura.multibank.util.UiUtils;

public class ErrorTextView extends RobotoTextView {
    public static final String ERROR_TAG = "ertg";

    private boolean hardMode;
    private String errorHint;
    private boolean showOtherErrors;

    public ErrorTextView(Context context) {
        super(context);
    }

    public ErrorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The tag doubles as the error flag: showError sets ERROR_TAG and hideError clears it.
     */
    public boolean hasError() {
        return getTag() != null;
    }

    public void setErrorHint(String errorHint) {
        this.errorHint = errorHint;
        if (hasError()) {
            showError(errorHint);
        } else {
            hideError();
        }
    }

    /**
     * showOtherErrors is stored after the re-render, so it only affects later showError calls;
     * while it is false, a set hint replaces any error text.
     */
    public void setErrorHint(String errorHint, boolean showOtherErrors) {
        setErrorHint(errorHint);
        this.showOtherErrors = showOtherErrors;
    }

    public void showError(String text) {
        setTag(ERROR_TAG);
        if (errorHint != null && !showOtherErrors) {
            text = errorHint;
        }
        setText(text);
        setVisibility(VISIBLE);
        setTextColor(UiUtils.ERROR_COLOR);
    }

    /**
     * An empty hint leaves nothing to show: the view becomes INVISIBLE and keeps its space, or
     * GONE once hideErrorHard has turned on hard mode, which then stays on.
     */
    public void hideError() {
        setTag(null);
        setText(errorHint);
        if (getText().length() > 0) {
            setVisibility(VISIBLE);
            setTextColor(UiUtils.SECONDARY_TEXT);
        } else {
            setVisibility(hardMode ? GONE : INVISIBLE);
        }
    }

    public void hideErrorHard() {
        hardMode = true;
        hideError();
    }
}
