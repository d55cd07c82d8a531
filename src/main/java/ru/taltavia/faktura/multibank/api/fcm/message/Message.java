/*
 * Models a push message received as a string map and carries it between Android components as a
 * Parcelable. newInstanceFromMap reads the fields by the tag constants, and newInstance picks the
 * subtype from which fields are filled. The parcel layout is text, messageId, deepLink, written
 * and read in that same order. Subclasses append their own fields after calling the super methods.
 */
package ru.taltavia.faktura.multibank.api.fcm.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Map;

import ru.taltavia.faktura.network.exception.DataException;

public class Message implements Parcelable {

    /**
     * Rebuilds a plain Message. OtpMessage declares its own CREATOR, so a parceled subtype is read
     * back as that subtype.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
    /**
     * Key under which OtpMessage puts the whole message into a broadcast Intent.
     */
    public static final String MESSAGE_TAG = "whole_message";
    protected String text;
    protected String messageId;
    private String deepLink;
    public static final String MESSAGE_ID_TAG = "messageId";
    public static final String TEXT_TAG = "text";
    public static final String KEY_TAG = "key";
    public static final String OTP_TAG = "otp";
    public static final String REQ_REF_TAG = "reqRef";
    public static final String DEEP_LINK = "deepLink";

    /**
     * Constructor for JSON message
     *
     * @param messageId id for given message
     * @param text      Text of the message
     * @param deepLink  deep link of the message
     */
    protected Message(String messageId, String text, String deepLink) {
        this.messageId = messageId;
        this.text = text;
        this.deepLink = deepLink;
    }

    /**
     * Absent keys come back as null, and newInstance treats them as empty through
     * TextUtils.isEmpty. For example, a map with only "messageId" and "text" gives a plain
     * Message, and adding a non-empty "key" gives an EncryptedMessage.
     */
    public static Message newInstanceFromMap(Map<String, String> message) throws DataException {
        String messageId = message.get(MESSAGE_ID_TAG);
        String key = message.get(KEY_TAG);

        return newInstance(messageId, message.get(TEXT_TAG), key,
                message.get(OTP_TAG), message.get(REQ_REF_TAG), message.get(DEEP_LINK));
    }

    public static Message newInstance(String messageId, String text, String key,
                                      String encryptedOtp, String reqRef, String deepLink)
            throws DataException {
        // The OTP is checked before the key, so a message carrying both becomes an OtpMessage,
        // which still receives the key for decryption. A DataException from a subtype constructor
        // propagates out, and no message is returned.
        if (!TextUtils.isEmpty(encryptedOtp)) {
            return new OtpMessage(messageId, key, text, encryptedOtp, reqRef, deepLink);
        } else if (!TextUtils.isEmpty(key)) {
            return new EncryptedMessage(messageId, key, text, deepLink);
        } else {
            return new Message(messageId, text, deepLink);
        }
    }


    public String getMessageId() {
        return messageId;
    }


    public String getText() {
        return text;
    }

    public String getDeepLink() {
        return deepLink;
    }


    /**
     * False means the message was not delivered by another path. OtpMessage overrides this to hand
     * itself to a waiting request or dialog.
     */
    public boolean isSendByOtherWay() {
        return false;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match the read order in Message(Parcel).
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(text);
        out.writeString(messageId);
        out.writeString(deepLink);
    }

    /**
     * Used by CREATOR and by subclass parcel constructors through super(in).
     */
    public Message(Parcel in) {
        text = in.readString();
        messageId = in.readString();
        deepLink = in.readString();
    }

}
