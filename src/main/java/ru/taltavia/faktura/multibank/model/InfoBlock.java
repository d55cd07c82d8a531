/*
 * Holds two text blocks, top and bottom, that FormParams stores alongside its form blocks. parse
 * returns null unless at least one of the two strings is non-empty, so any block returned by parse
 * has some text. Callers therefore test for null rather than for empty strings.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class InfoBlock implements Parcelable {
    private String topInfoBlock;
    private String bottomInfoBlock;

    public static InfoBlock parse(JSONObject json) {
        String topInfoBlock = JsonParser.getNullableString(json, "topInfoBlock");
        String bottomInfoBlock = JsonParser.getNullableString(json, "bottomInfoBlock");
        // TextUtils.isEmpty treats null and the empty string alike, so an object whose two values
        // are both empty also gives null.
        if (TextUtils.isEmpty(topInfoBlock) && TextUtils.isEmpty(bottomInfoBlock)) {
            return null;
        }
        return new InfoBlock(topInfoBlock, bottomInfoBlock);
    }

    public InfoBlock(String topInfoBlock, String bottomInfoBlock) {
        this.topInfoBlock = topInfoBlock;
        this.bottomInfoBlock = bottomInfoBlock;
    }

    public String getTopInfoBlock() {
        return topInfoBlock;
    }

    public String getBottomInfoBlock() {
        return bottomInfoBlock;
    }

    /**
     * Strings are read in the order written: top, then bottom.
     */
    protected InfoBlock(Parcel in) {
        topInfoBlock = in.readString();
        bottomInfoBlock = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(topInfoBlock);
        dest.writeString(bottomInfoBlock);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InfoBlock> CREATOR = new Creator<InfoBlock>() {
        @Override
        public InfoBlock createFromParcel(Parcel in) {
            return new InfoBlock(in);
        }

        @Override
        public InfoBlock[] newArray(int size) {
            return new InfoBlock[size];
        }
    };
}
