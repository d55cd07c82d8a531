package ru.taltavia.faktura.utils;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Файл, выгружаемый на сервер: его адрес, имя и размер.
 */
public class FileInfo implements Parcelable {
    private final Uri uri;
    private String name;
    private long size;

    public FileInfo(Uri uri) {
        this.uri = uri;
        name = uri.getLastPathSegment();
        try (Cursor cursor = CoreApp.getAppContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
            }
        } catch (RuntimeException e) {
            FakturaLog.w(FileInfo.class.getSimpleName(), "No file info for " + uri, e);
        }
        if (size == 0 && "file".equals(uri.getScheme())) {
            size = new java.io.File(uri.getPath()).length();
        }
    }

    public InputStream getInputStream() throws FileNotFoundException {
        return CoreApp.getAppContext().getContentResolver().openInputStream(uri);
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(name);
        dest.writeLong(size);
    }

    protected FileInfo(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        name = in.readString();
        size = in.readLong();
    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
