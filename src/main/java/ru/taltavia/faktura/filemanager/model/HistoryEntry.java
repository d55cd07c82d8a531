/*
 * A place in the browsing history: the fields of a FileItem plus the scroll position to restore
 * when the user returns to it.
 */
package ru.taltavia.faktura.filemanager.model;

import android.os.Parcel;

public class HistoryEntry extends FileItem {
    /**
     * Adapter position of the first visible row when the place was left.
     */
    private int scrollItem;
    /**
     * Top offset in pixels of that row, passed back to scrollToPositionWithOffset.
     */
    private int scrollOffset;

    public HistoryEntry(FileItem item, int scrollItem, int scrollOffset) {
        super(item);
        this.scrollItem = scrollItem;
        this.scrollOffset = scrollOffset;
    }

    public int getScrollItem() {
        return scrollItem;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * The two ints follow the base fields, matching the order in writeToParcel.
     */
    protected HistoryEntry(Parcel in) {
        super(in);
        scrollItem = in.readInt();
        scrollOffset = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(scrollItem);
        dest.writeInt(scrollOffset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Own CREATOR, so restored history comes back as HistoryEntry objects rather than plain
     * FileItems.
     */
    public static final Creator<HistoryEntry> CREATOR = new Creator<HistoryEntry>() {
        @Override
        public HistoryEntry createFromParcel(Parcel in) {
            return new HistoryEntry(in);
        }

        @Override
        public HistoryEntry[] newArray(int size) {
            return new HistoryEntry[size];
        }
    };
}
