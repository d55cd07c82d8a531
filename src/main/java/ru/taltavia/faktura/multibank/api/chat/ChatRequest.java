/*
 * Builds the JSON text of outgoing chat requests. Each factory method gets an empty JsonObject
 * from the private constructor, which adds an "info" object whose "type" is the enum name, and
 * then adds its own fields. toString gives the text to send. For example, sendMessage("7", m)
 * yields {"info":{"type":"SEND"},"chatId":"7","locMsgId":...,"msg":...}.
 */
package ru.taltavia.faktura.multibank.api.chat;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ru.taltavia.faktura.chat.models.Message;

public class ChatRequest {

    public enum Type {
        CHAT,
        HISTORY,
        SEND,
        INCOMING;

        /**
         * Maps a type string from a server reply back to its constant, and empty, null or unknown
         * strings give null. Matching uses toString, which for these constants equals the name
         * that the constructor writes.
         */
        public static Type getType(String value) {
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            for (Type type : values()) {
                if (value.equals(type.toString())) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Page size sent as "count" with every history request.
     */
    private static final int MESSAGE_COUNT = 20;

    public static ChatRequest newChat(String clientChatId) {
        ChatRequest request = new ChatRequest(Type.CHAT, null, null);
        request.requestObject.addProperty("chatId", clientChatId);
        return request;
    }

    public static ChatRequest sendMessage(String chatId, Message message) {
        ChatRequest request = new ChatRequest(Type.SEND, null, null);
        request.requestObject.addProperty("chatId", chatId);
        request.requestObject.addProperty("locMsgId", message.getLocalId());
        request.requestObject.addProperty("msg", message.getText());
        return request;
    }

    /**
     * firstId and lastId may be null, and they are passed to addProperty unchanged.
     */
    public static ChatRequest getHistory(String chatId, Long firstId, Long lastId) {
        ChatRequest request = new ChatRequest(Type.HISTORY, null, null);
        request.requestObject.addProperty("chatId", chatId);
        request.requestObject.addProperty("firstId", firstId);
        request.requestObject.addProperty("lastId", lastId);
        request.requestObject.addProperty("count", MESSAGE_COUNT);
        return request;
    }

    private JsonObject requestObject;
    private static Gson gson;

    /**
     * Every factory passes a null body, so requestObject starts as a new JsonObject. A non-null
     * body would be converted with Gson and must serialize to a JSON object for the cast to
     * succeed.
     */
    private ChatRequest(Type type, Object requestBody, java.lang.reflect.Type requestBodyType) {
        if (gson == null) {
            gson = new Gson();
        }
        if (requestBody != null) {
            requestObject = (JsonObject) gson.toJsonTree(requestBody, requestBodyType);
        }
        if (requestObject == null) {
            requestObject = new JsonObject();
        }
        JsonObject info = new JsonObject();
        info.addProperty("type", type.name());
        requestObject.add("info", info);
    }

    @Override
    public String toString() {
        return requestObject.toString();
    }
}
