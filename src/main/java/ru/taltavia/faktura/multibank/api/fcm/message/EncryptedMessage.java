package ru.taltavia.faktura.multibank.api.fcm.message;

import android.os.Parcel;

import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.security.KeyStoreClient;

public class EncryptedMessage extends Message {

    public static final Creator<EncryptedMessage> CREATOR = new Creator<EncryptedMessage>() {
        public EncryptedMessage createFromParcel(Parcel in) {
            return new EncryptedMessage(in);
        }

        public EncryptedMessage[] newArray(int size) {
            return new EncryptedMessage[size];
        }
    };

    /**
     * Constructor for JSON message
     *
     * @param messageId id for given message
     * @param key       message key for decryption
     * @param text      Encrypted text of the message
     * @param deepLink  deep link of the message
     */
    protected EncryptedMessage(
            String messageId, String key, String text, String deepLink)
            throws DataException {
        super(messageId, KeyStoreClient.decryptMessage(messageId, key, text), deepLink);
    }

    public EncryptedMessage(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
