package ru.taltavia.faktura.multibank.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Запись файлов и проверка выбранных пользователем файлов.
 */
public final class FileUtils {

    /**
     * Проверяет, что выбранный файл - это файл устройства, а не закрытые данные самого приложения
     * (file:// в папку приложения или content:// его FileProvider'а)
     */
    public static boolean isSafeUri(Uri uri, Context context) {
        if (uri == null) {
            return false;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return !ActionUtils.FILE_PROVIDER_AUTHORITY.equals(uri.getAuthority());
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            try {
                String path = new File(uri.getPath()).getCanonicalPath();
                String appDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
                return !path.startsWith(appDir);
            } catch (IOException e) {
                FakturaApp.crashlytics.recordException(e);
            }
        }
        return false;
    }

    /**
     * Сохраняет картинку в файл в формате PNG
     */
    public static void recordBitmapToFile(Bitmap bitmap, File file) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                throw new IOException("Bitmap is not written to " + file);
            }
        }
    }

    /**
     * Записывает поток в файл и закрывает поток
     */
    public static void recordStreamToFile(InputStream is, File file) throws IOException {
        try (InputStream in = is; OutputStream os = new FileOutputStream(file)) {
            IOUtils.copy(in, os);
        }
    }
}
