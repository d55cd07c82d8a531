package ru.taltavia.faktura.chat.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import ru.taltavia.faktura.chat.utils.ChatDateFormatter;

/**
 * Сообщение чата. Разбирается Gson из массива "messages" ответов сервера.
 */
public class Message {

    /** Идентификатор сообщения на сервере; у только что отправленного - null */
    private Long id;
    /** Идентификатор, присвоенный сообщению клиентом при отправке */
    @SerializedName("locMsgId")
    private String localId;
    @SerializedName("msg")
    private String text;
    /** Дата в формате сервера, см. {@link ChatDateFormatter} */
    private String date;
    /** Сообщение банка (true) или клиента (false) */
    private boolean incoming;
    /** Аватар автора входящего сообщения */
    private String avatar;

    /**
     * Исходящее сообщение клиента с текущим временем сервера
     *
     * @param timeDifference разница между часами сервера и устройства, мс
     */
    public static Message outgoung(String text, long timeDifference) {
        Message message = new Message();
        message.localId = UUID.randomUUID().toString();
        message.text = text;
        message.date = ChatDateFormatter.getNowString(timeDifference);
        return message;
    }

    public Long getId() {
        return id;
    }

    public String getLocalId() {
        return localId;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public String getAvatar() {
        return avatar;
    }
}
