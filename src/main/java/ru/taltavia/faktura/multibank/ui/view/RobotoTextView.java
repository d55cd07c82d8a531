/*
 * TextView that applies a Roboto face chosen by a styled attribute, and can hide itself when its
 * text is empty. When the class loads, it tests whether the device font draws the ruble sign. If
 * it does, obtainTypeface leaves attribute-driven views on the default font and honours only
 * explicit setFontFamily calls, through Typeface.create. Otherwise it loads Roboto files from
 * assets and caches them in the shared TYPEFACES array. The constructors read the attributes
 * through initTypeface, which falls back to the regular face.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class RobotoTextView extends AppCompatTextView {

    /**
     * Computed once per process, before the ROBOTO_* names are set; it is false when no
     * application instance exists yet.
     */
    public static final boolean IS_SUPPORTED_RUBLE = isSupportedRuble();
    public static final String ROBOTO_REGULAR = FakturaApp.getInstance() == null ? null : FakturaApp.getInstance().getString(R.string.roboto);
    public static final String ROBOTO_LIGHT = FakturaApp.getInstance() == null ? null : FakturaApp.getInstance().getString(R.string.roboto_light);
    public static final String ROBOTO_THIN = FakturaApp.getInstance() == null ? null : FakturaApp.getInstance().getString(R.string.roboto_thin);
    public static final String ROBOTO_MEDIUM = FakturaApp.getInstance() == null ? null : FakturaApp.getInstance().getString(R.string.roboto_medium);

    /**
     * Keys 0 to 3 hold the regular, light, thin and medium faces; they are filled lazily on first
     * use and shared by every instance.
     */
    protected static final SparseArray<Typeface> TYPEFACES = new SparseArray<>(6);
    protected String typefaceValue;
    private boolean hideIfEmpty;

    public RobotoTextView(Context context) {
        this(context, null);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in the layout editor, so previews keep the default font and never read the
        // styled attributes.
        if (!isInEditMode()) {
            initTypeface(context, attrs);
        }
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initTypeface(context, attrs);
        }
    }

    /**
     * Attribute index 0 is the face name and index 1 the hide-if-empty flag. A view without
     * attributes, or without a face name, gets ROBOTO_REGULAR.
     */
    public void initTypeface(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView);
            if (styles.hasValue(0)) {
                typefaceValue = styles.getString(0);
            }
            hideIfEmpty = styles.getBoolean(1, false);
            styles.recycle();
        }
        if (typefaceValue == null) {
            typefaceValue = ROBOTO_REGULAR;
        }
        setFontIfNeeded(typefaceValue);
    }

    /**
     * hideIfEmpty is still false while the superclass constructor sets the initial text, so only
     * later calls can switch visibility between GONE and VISIBLE.
     */
    @Override public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        if (hideIfEmpty) {
            setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        }
    }

    /**
     * Passing isExplicit as true makes the family apply even on devices that draw the ruble
     * natively; the stored name changes only when a face was obtained.
     */
    public void setFontFamily(String value) {
        Typeface typeface = obtainTypeface(getContext(), value, true);
        if (typeface != null) {
            typefaceValue = value;
            setTypeface(typeface);
        }
    }

    /**
     * A non-explicit lookup returns null on ruble-capable devices, so the view keeps its current
     * face.
     */
    protected void setFontIfNeeded(String typefaceValue) {
        Typeface typeface = obtainTypeface(getContext(), typefaceValue, false);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    /**
     * A null value means the regular face, and any name other than the light, thin or medium
     * string also ends up on the regular file.
     */
    public static Typeface obtainTypeface(Context ctx, String value, boolean isExplicit) {
        if (value == null) {
            value = ROBOTO_REGULAR;
        }

        if (IS_SUPPORTED_RUBLE) {
            return isExplicit ? Typeface.create(value, Typeface.NORMAL) : null;
        }
        if (ROBOTO_LIGHT.equals(value)) {
            if (TYPEFACES.get(1) == null) {
                TYPEFACES.put(1, Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Light.ttf"));
            }
            return TYPEFACES.get(1);
        } else if (ROBOTO_THIN.equals(value)) {
            if (TYPEFACES.get(2) == null) {
                TYPEFACES.put(2, Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Thin.ttf"));
            }
            return TYPEFACES.get(2);
        } else if (ROBOTO_MEDIUM.equals(value)) {
            if (TYPEFACES.get(3) == null) {
                TYPEFACES.put(3, Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Medium.ttf"));
            }
            return TYPEFACES.get(3);
        }
        if (TYPEFACES.get(0) == null) {
            TYPEFACES.put(0, Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Regular.ttf"));
        }
        return TYPEFACES.get(0);
    }

    // The ruble sign is supported if drawing it changes an empty bitmap
    private static boolean isSupportedRuble() {
        FakturaApp app = FakturaApp.getInstance();
        if (app == null) {
            return false;
        }
        Resources res = app.getResources();
        final String ruble = res.getString(R.string.ruble);
        // The size is 14 scaled by density and truncated to an int; for example, 14 × 2.0 gives 28
        // px.
        float textSize = 14;
        float density = res.getDisplayMetrics().density;

        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Snapshot of the blank bitmap taken before drawing, so the comparison below can see
        // whether any pixel changed.
        Bitmap b2 = b.copy(Bitmap.Config.ARGB_8888, false);
        Canvas c = new Canvas(b);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize((int) (textSize * density));
        Rect textBounds = new Rect();
        // The bounds centre the glyph in the 10 by 10 bitmap; with integer division, a glyph wider
        // than 10 px gets a negative start and is partly clipped.
        p.getTextBounds(ruble, 0, ruble.length(), textBounds);

        // Draw our letter to the bitmap.
        c.drawText(ruble,
                (b.getWidth() - textBounds.width()) / 2,
                (b.getHeight() + textBounds.height()) / 2,
                p);

        boolean isOK = !b2.sameAs(b);
        // Both bitmaps are released before returning, since only the comparison result is kept.
        b2.recycle();
        b.recycle();
        return isOK;
    }
}
