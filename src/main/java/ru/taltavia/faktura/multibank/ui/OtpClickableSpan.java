package ru.taltavia.faktura.multibank.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * Кликабельный текст для ОТП.
 *
 */
public abstract class OtpClickableSpan extends ClickableSpan {

    /**
     * Draws the span in the accent colour, underlined and bold.
     *
     * @param ds Paint
     */
    @Override
    public void updateDrawState(final TextPaint ds) {
        ds.setColor(UiUtils.ACCENT_COLOR);
        ds.setUnderlineText(true); // set to false to remove underline
        ds.setFakeBoldText(true);
    }
}
