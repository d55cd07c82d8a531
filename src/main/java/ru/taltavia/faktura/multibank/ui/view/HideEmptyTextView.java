/*
 * Shows HTML-formatted text, optionally merged with text already present, and hides itself
 * whenever its text is empty. Each change through the two-argument setText updates visibility, so
 * callers never toggle it themselves. setHtmlText parses the HTML, joins it to a second piece with
 * a blank line between, enables link tapping and swaps each standard URL span for a
 * UrlClickableSpan over the same range.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import ru.taltavia.faktura.multibank.ui.UrlClickableSpan;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class HideEmptyTextView extends AppCompatTextView {

    public HideEmptyTextView(Context context) {
        super(context);
    }

    public HideEmptyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HideEmptyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Null or empty text gives GONE, so the view takes no layout space; any non-empty text
        // restores VISIBLE.
        int visibility = TextUtils.isEmpty(text) ? GONE : VISIBLE;
        setVisibility(visibility);
    }

    /**
     * Merges str with whatever the view currently shows: above it when top is true, below it
     * otherwise.
     */
    public boolean addHtmlText(String str, boolean top) {
        return setHtmlText(str, getText(), top);
    }

    /**
     * Returns false when str is empty (text left unchanged) and also when a non-empty dop was
     * combined; returns true only when the parsed str became the whole text.
     */
    public boolean setHtmlText(String str, CharSequence dop, boolean top) {
        if (TextUtils.isEmpty(str)) {
            return false;
        } else if (dop == null || dop.length() == 0) {
            setText(UiUtils.getHtmlFromString(str));
            dop = null;
        } else {
            // Spanned text is joined piece by piece so its existing spans survive; plain text is
            // instead spliced into the HTML source with two br tags so both parts are parsed
            // together.
            if (dop instanceof Spanned) {
                CharSequence html = UiUtils.getHtmlFromString(str);
                setText(top ? TextUtils.concat(html, "\n\n", dop) : TextUtils.concat(dop, "\n\n", html));
            } else if (top) {
                setText(UiUtils.getHtmlFromString(String.format("%s<br><br>%s", str, dop)));
            } else {
                setText(UiUtils.getHtmlFromString(String.format("%s<br><br>%s", dop, str)));
            }
        }
        //Следующий код для возможности кликать на выделенные теги <a></a>
        if (getMovementMethod() == null) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        //Заменяем URLSpan на UrlClickableSpan
        if (getText() instanceof Spannable) {
            Spannable current = (Spannable) getText();
            // Each replacement keeps the old span's start, end and flags, and the URLSpan is then
            // removed so only the UrlClickableSpan handles the tap.
            for (URLSpan span : getUrls()) {
                current.setSpan(new UrlClickableSpan(span.getURL()),
                        current.getSpanStart(span), current.getSpanEnd(span),
                        current.getSpanFlags(span));
                current.removeSpan(span);
            }
        }

        return dop == null;
    }
}
