/*
 * Holds one revocation record (date, reason and a status made of a code and a comment), built from
 * a JSON object or restored from a Parcel. Both constructors always create a Status, so getStatus
 * is non-null for instances they build. The Parcel format is four strings in a fixed order: date,
 * status code name, reason, comment.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RevokeInfo implements Parcelable {
    private String date;
    private Status status;
    private String reason;

    protected RevokeInfo(Parcel in) {
        date = in.readString();
        String statusName = in.readString();
        reason = in.readString();
        // The comment is read last because writeToParcel writes it fourth, after the reason. A
        // null code name stays null rather than going through valueOf.
        status = new Status(statusName == null ? null : Status.RevokeStatus.valueOf(statusName), in.readString());
    }

    public RevokeInfo(JSONObject json) {
        date = json == null ? "" : json.optString("date");
        // Status is created even when json is null, giving a null code and an empty comment.
        status = new Status(json == null ? null : json.optJSONObject("status"));
        reason = json == null ? "" : json.optString("reason");
    }

    public String getDate() {
        return date;
    }

    public Status getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public static final Creator<RevokeInfo> CREATOR = new Creator<RevokeInfo>() {
        @Override
        public RevokeInfo createFromParcel(Parcel in) {
            return new RevokeInfo(in);
        }

        @Override
        public RevokeInfo[] newArray(int size) {
            return new RevokeInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(date);
        Status.RevokeStatus revokeStatus = status == null ? null : status.getRevokeStatus();
        dest.writeString(revokeStatus == null ? null : revokeStatus.name());
        dest.writeString(reason);
        // With no status, an empty comment is written so the four-string layout the reader expects
        // is kept.
        dest.writeString(status == null ? "" : status.getComment());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static class Status {
        public Status(JSONObject json) {
            // optString returns an empty string for a missing "code"; valueOf then throws and
            // parseRevokeStatus maps that to null, as for any unknown code.
            revokeStatus = json == null ? null : parseRevokeStatus(json.optString("code"));
            comment = json == null ? "" : json.optString("comment");
        }

        private static RevokeStatus parseRevokeStatus(String code) {
            try {
                return RevokeStatus.valueOf(code);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * Used by the Parcel constructor, which already holds a decoded code and comment.
         */
        private Status(RevokeStatus revokeStatus, String comment) {
            this.revokeStatus = revokeStatus;
            this.comment = comment;
        }

        public enum RevokeStatus {
            /**
             * отправлено банку, еще не обработано
             */
            SENT,
            /**
             * отклонено
             */
            REJECTED,
            /**
             * выполнено
             */
            PROCESSED
        }

        private RevokeStatus revokeStatus;
        private String comment;

        public RevokeStatus getRevokeStatus() {
            return revokeStatus;
        }

        public String getComment() {
            return comment;
        }
    }
}
