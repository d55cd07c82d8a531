package ru.taltavia.faktura.multibank.util.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import ru.taltavia.faktura.multibank.util.FakturaApp;

/**
 * Чтение картинок с уменьшением до нужного размера, чтобы не занимать лишнюю память.
 */
public final class ImageResizer {

    /**
     * @return картинка, прореженная так, что она не меньше reqWidth x reqHeight; null, если не читается
     */
    public static Bitmap decodeBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            try (InputStream is = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(is, null, options);
            }
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            try (InputStream is = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(is, null, options);
            }
        } catch (IOException | SecurityException e) {
            FakturaApp.crashlytics.recordException(e);
            return null;
        }
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (inSampleSize * 2) >= reqWidth
                    && options.outHeight / (inSampleSize * 2) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
