/*
 * Describes one row of the file list: a file, its title, an optional fixed subtitle and a type.
 * Static factories build the special rows (back, primary storage, extra storage, system root),
 * while the public constructor wraps an ordinary file. Items are Parcelable so the current
 * directory and history survive recreation, and subclasses append their own fields after the base
 * ones.
 */
package ru.taltavia.faktura.filemanager.model;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import ru.taltavia.faktura.filemanager.R;
import ru.taltavia.faktura.filemanager.utils.FileUtilities;

public class FileItem implements Parcelable {

    /**
     * Left null in the back row; DirectoryFragment relies on that to detect the ".." entry.
     */
    protected File file;
    protected String title;
    protected String subtitle;
    protected FileUtilities.FileType fileType;

    protected FileItem() {
    }

    /**
     * Copy constructor that HistoryEntry uses to take over an item's fields.
     */
    protected FileItem(FileItem item) {
        this.file = item.file;
        this.title = item.title;
        this.subtitle = item.subtitle;
        this.fileType = item.fileType;
    }

    public File getFile() {
        return file;
    }

    public String getTitle() {
        return title;
    }

    public FileUtilities.FileType getFileType() {
        return fileType;
    }

    /**
     * A fixed subtitle wins; otherwise directories show a fixed label and files show their
     * formatted size, read from disk on each call.
     */
    public String getSubtitle(Context context) {
        if(subtitle != null) {
            return subtitle;
        }

        if (fileType == FileUtilities.FileType.DIRECTORY) {
            return context.getString(R.string.fm_directory);
        } else {
            return FileUtilities.formatFileSize(file.length());
        }
    }

    public static FileItem getSystemRoot() {
        FileItem item = new FileItem();
        item.file = new File("/");
        item.title = "/";
        item.subtitle = "SystemRoot";
        item.fileType = FileUtilities.FileType.DIRECTORY;
        return item;
    }

    public static FileItem getRootItem(Context context, String rootDir) {
        FileItem item = new FileItem();

        // The file is always the primary storage directory; rootDir only feeds the subtitle.
        item.file = Environment.getExternalStorageDirectory();

        // Removable primary storage is labeled as an SD card, otherwise as internal storage.
        boolean isSD = Environment.isExternalStorageRemovable();
        item.fileType = isSD ? FileUtilities.FileType.ROOT_EXTERNAL : FileUtilities.FileType.ROOT_STORAGE;
        item.title = context.getString(isSD ? R.string.fm_sd_card : R.string.fm_internal_storage);

        item.subtitle = FileUtilities.getRootSubtitle(context, rootDir);
        return item;
    }

    public static FileItem getExternalItem(Context context, String rootDir) {
        FileItem item = new FileItem();

        // Title is chosen from the path text: for example, a path containing "SdCard" in any case
        // is labeled SD card, and any other path external storage.
        boolean isSD = rootDir.toLowerCase().contains("sd");
        item.title = context.getString(isSD ? R.string.fm_sd_card : R.string.fm_external_storage);
        item.fileType = FileUtilities.FileType.DIRECTORY;
        item.subtitle = FileUtilities.getRootSubtitle(context, rootDir);

        item.file = new File(rootDir);
        return item;
    }

    /**
     * No file is set, which marks this as the back row.
     */
    public static FileItem getBackItem() {
        FileItem item = new FileItem();
        item.fileType = FileUtilities.FileType.DIRECTORY;
        item.title = "..";
        return item;
    }

    public FileItem(File f) {
        file = f;
        fileType = FileUtilities.getFileType(file);
        title = file.getName();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: path, title, subtitle, type
     * name.
     */
    protected FileItem(Parcel in) {
        file = new File(in.readString());
        title = in.readString();
        subtitle = in.readString();
        String typeStr = in.readString();
        fileType = FileUtilities.FileType.valueOf(typeStr);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file.getAbsolutePath());
        dest.writeString(title);
        dest.writeString(subtitle);
        // The type is stored by its enum name and rebuilt with valueOf when read.
        dest.writeString(fileType == null ? null : fileType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };
}
