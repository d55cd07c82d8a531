package ru.taltavia.faktura.filemanager.utils;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ru.taltavia.faktura.filemanager.R;

public class FileUtilities {

    public enum FileType {
        DIRECTORY(R.drawable.fm_ic_folder),
        ROOT_STORAGE(R.drawable.fm_ic_storage),
        ROOT_EXTERNAL(R.drawable.fm_ic_sd_card),
        IMAGE(R.drawable.ic_file_image),
        DOCUMENT(R.drawable.ic_file_document);

        private final int icon;

        FileType(int icon) {
            this.icon = icon;
        }

        public int getIcon() {
            return icon;
        }
    }

    public static FileType getFileType(File file) {
        if (file.isDirectory()) {
            return FileType.DIRECTORY;
        }
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        return mimeType != null && mimeType.startsWith("image/") ? FileType.IMAGE : FileType.DOCUMENT;
    }

    /**
     * @return расширение без точки ("" если его нет)
     */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public static String formatFileSize(long size) {
        if (size < 1024) {
            return String.format(Locale.getDefault(), "%d B", size);
        } else if (size < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f KB", size / 1024.0f);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f MB", size / 1024.0f / 1024.0f);
        } else {
            return String.format(Locale.getDefault(), "%.1f GB", size / 1024.0f / 1024.0f / 1024.0f);
        }
    }

    /**
     * Свободное место и объём хранилища
     */
    public static String getRootSubtitle(Context context, String rootDir) {
        StatFs stat = new StatFs(rootDir);
        long blockSize = stat.getBlockSizeLong();
        return context.getString(R.string.fm_free_of_total,
                formatFileSize(stat.getAvailableBlocksLong() * blockSize),
                formatFileSize(stat.getBlockCountLong() * blockSize));
    }

    /**
     * Содержимое каталога: сначала каталоги, затем файлы, по имени без учёта регистра
     *
     * @return null, если каталог не читается
     */
    public static List<File> getFileListByDirPath(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        List<File> list = Arrays.asList(files);
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (f1.isDirectory() != f2.isDirectory()) {
                    return f1.isDirectory() ? -1 : 1;
                }
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
        return list;
    }
}
