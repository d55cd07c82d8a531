package ru.taltavia.faktura.multibank.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.FileUtils;

/**
 * Кэш картинок на диске: папка url в кэше приложения, файл на каждую картинку.
 */
public class DiskCache {
    private final File dir;

    private DiskCache(File dir) {
        this.dir = dir;
    }

    public static DiskCache open(String url) {
        File dir = new File(FakturaApp.getContext().getCacheDir(), url);
        dir.mkdirs();
        return new DiskCache(dir);
    }

    public void save(String key, Bitmap bitmap) throws IOException {
        FileUtils.recordBitmapToFile(bitmap, getFile(key));
    }

    /**
     * @return сохраненная картинка или null, если ее нет в кэше
     */
    public Bitmap get(String key) {
        File file = getFile(key);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Очищает кэш (например, когда на сервере сменилась версия картинок)
     */
    public void delete() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Оставляет в кэше url только count последних сохраненных картинок
     */
    public static void deleteLastsInCache(String url, int count) {
        File[] files = open(url).dir.listFiles();
        if (files == null || files.length <= count) {
            return;
        }
        Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        for (int i = count; i < files.length; i++) {
            files[i].delete();
        }
    }

    private File getFile(String key) {
        return new File(dir, key.replaceAll("[^\\w.-]", "_"));
    }
}
