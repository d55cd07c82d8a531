package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Новость из RSS ленты. hash - хэш заголовка, по нему запоминается прочитанность
 */
public class RSSItem implements Parcelable {

    private int hash;
    private String title;
    private String link;
    private String description;
    private String pubDate;
    private boolean read;

    public RSSItem() {
    }

    public RSSItem(int hash, String title, String link, String description, String pubDate, boolean read) {
        this.hash = hash;
        this.title = title;
        this.link = link;
        this.description = description;
        this.pubDate = pubDate;
        this.read = read;
    }

    public int getHash() {
        return hash;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    private RSSItem(Parcel in) {
        hash = in.readInt();
        title = in.readString();
        link = in.readString();
        description = in.readString();
        pubDate = in.readString();
        read = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hash);
        dest.writeString(title);
        dest.writeString(link);
        dest.writeString(description);
        dest.writeString(pubDate);
        dest.writeByte((byte) (read ? 1 : 0));
    }

    public static final Creator<RSSItem> CREATOR = new Creator<RSSItem>() {
        @Override
        public RSSItem createFromParcel(Parcel in) {
            return new RSSItem(in);
        }

        @Override
        public RSSItem[] newArray(int size) {
            return new RSSItem[size];
        }
    };
}
