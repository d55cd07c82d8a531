package ru.taltavia.faktura.multibank.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Размытый снимок экрана для фона полупрозрачных страниц.
 */
public final class BlurUtils {

    // во сколько раз уменьшается снимок: это ускоряет размытие и само по себе смягчает картинку
    private static final int SCALE = 8;
    private static final int RADIUS = 3;

    /**
     * @return уменьшенный снимок текущего содержимого окна активити или null
     */
    public static Bitmap captureContentPage(Activity activity) {
        View view = activity == null ? null : activity.getWindow().getDecorView();
        if (view == null || view.getWidth() < SCALE || view.getHeight() < SCALE) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth() / SCALE, view.getHeight() / SCALE,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / SCALE, 1f / SCALE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Ставит фоном вью размытый снимок, покрытый цветом colorId (если снимка нет - только цвет)
     */
    public static void setBlurredBackground(View view, Bitmap bitmap, int colorId) {
        Drawable color = new ColorDrawable(ContextCompat.getColor(view.getContext(), colorId));
        if (bitmap == null) {
            view.setBackground(color);
            return;
        }
        Drawable blurred = new BitmapDrawable(view.getResources(), blur(bitmap));
        view.setBackground(new LayerDrawable(new Drawable[]{blurred, color}));
    }

    /**
     * Размытие прямоугольным окном: проход по строкам, затем по столбцам
     */
    private static Bitmap blur(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxBlur(pixels, tmp, w, h, 1, w);
        boxBlur(tmp, pixels, h, w, w, 1);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Усредняет каждую линию из length точек (шаг step) по окну 2*RADIUS+1; линий count, их шаг lineStep
     */
    private static void boxBlur(int[] in, int[] out, int length, int count, int step, int lineStep) {
        for (int line = 0; line < count; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int c = in[start + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
