/*
 * Image view showing a fingerprint icon over a coloured circle background, with animated
 * transitions for scanning, success, error and reset. The four animated vector drawables are
 * loaded once in init. Each public state method swaps in its drawable, starts it and animates the
 * circle to a matching colour.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class FingerprintView extends AppCompatImageView {
    /**
     * Colour last applied to the background, used as the start value of the next colour animation.
     */
    private int backgroundColor;
    private AnimatedVectorDrawable showFingerprint;
    private AnimatedVectorDrawable scanFingerprint;
    private AnimatedVectorDrawable fingerprintToTick;
    private AnimatedVectorDrawable fingerprintToCross;

    public FingerprintView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FingerprintView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        Context context = getContext();

        backgroundColor = ContextCompat.getColor(context, R.color.circle_default);
        showFingerprint = (AnimatedVectorDrawable) ContextCompat.getDrawable(context,
                R.drawable.show_fingerprint);
        scanFingerprint = (AnimatedVectorDrawable) ContextCompat.getDrawable(context,
                R.drawable.scan_fingerprint);
        fingerprintToTick = (AnimatedVectorDrawable) ContextCompat.getDrawable(context,
                R.drawable.fingerprint_to_tick);
        fingerprintToCross = (AnimatedVectorDrawable) ContextCompat.getDrawable(context,
                R.drawable.fingerprint_to_cross);

        // The view starts in the scanning state, and the scan animation is started 50 ms later
        // through the view's message queue rather than inside init.
        setImageDrawable(scanFingerprint);
        setCircleColor(UiUtils.getColor(R.color.circle_default));

        postDelayed(new Runnable() {
            @Override
            public void run() {
                scanFingerprint.start();
            }

        }, 50);
    }

    private void setCircleColor(int color) {
        // Without a background nothing is animated and the stored colour stays unchanged, so a
        // background added later animates from the old value.
        Drawable bg = getBackground();
        if (bg != null) {
            ObjectAnimator.ofArgb(bg, "color", backgroundColor, color).start();
            backgroundColor = color;
        }
    }

    /**
     * Success and error swap to a morph from the fingerprint to a tick or a cross. Reset replays
     * the show animation with the default colour.
     */
    public void onSuccess() {
        setImageDrawable(fingerprintToTick);
        fingerprintToTick.start();
        setCircleColor(UiUtils.getColor(R.color.circle_success));
    }

    public void onError() {
        setImageDrawable(fingerprintToCross);
        fingerprintToCross.start();
        setCircleColor(UiUtils.getColor(R.color.circle_error));
    }

    public void onReset() {
        setImageDrawable(showFingerprint);
        showFingerprint.start();
        setCircleColor(UiUtils.getColor(R.color.circle_default));
    }
}
