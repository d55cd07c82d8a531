/*
 * Draws and measures the covered text with one typeface, fetched once through
 * RobotoTextView.obtainTypeface, and turns on subpixel positioning and anti-aliasing.
 */
package ru.taltavia.faktura.multibank.ui.inner;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import ru.taltavia.faktura.multibank.ui.view.RobotoTextView;

public class RobotoTypefaceSpan extends MetricAffectingSpan {
    private final Typeface mTypeface;

    /**
     * @param typefaceName name of the typeface passed to {@link RobotoTextView#obtainTypeface}
     */
    public RobotoTypefaceSpan(Context context, String typefaceName) {
        mTypeface = RobotoTextView.obtainTypeface(context, typefaceName, true);
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        // Flags are OR-ed in, so flags already set on the paint are kept.
        drawState.setFlags(drawState.getFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        drawState.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring with the same typeface and flags as drawing keeps layout widths equal to the
        // drawn text.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(mTypeface);
    }
}
