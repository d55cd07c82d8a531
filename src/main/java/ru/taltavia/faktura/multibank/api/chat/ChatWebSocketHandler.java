/*
 * Parses one text message from the chat socket and exposes its parts. The constructor reads the
 * top-level object, its numeric "result" and the "type" inside "info", turning that string into a
 * ChatRequest.Type. The getters then read further fields from the same object on demand. A missing
 * or non-primitive "result" counts as an error, and an unknown type gives null.
 */
package ru.taltavia.faktura.multibank.api.chat;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.chat.models.Message;
import ru.taltavia.faktura.chat.utils.ChatDateFormatter;

public class ChatWebSocketHandler {

    /**
     * Result code for success, and any other value, including the ERROR fallback, makes hasError
     * true.
     */
    private static final int OK = 0;
    private static final int ERROR = 1;
    private static Gson gson;

    private JsonObject object;
    private ChatRequest.Type type;
    private int result;

    public ChatWebSocketHandler(String data) {
        if (gson == null) {
            gson = new Gson();
        }
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(data);

        if (element instanceof JsonObject) {
            object = (JsonObject) element;
            element = object.get("result");
            // For example, {"result":0,"info":{"type":"HISTORY"}} gives result 0 and type HISTORY,
            // while a reply without "result" gets ERROR.
            result = (element instanceof JsonPrimitive) ? element.getAsInt() : ERROR;
            element = object.get("info");
            element = (element instanceof JsonObject)
                    ? ((JsonObject) element).get("type")
                    : null;
            String type = (element instanceof JsonPrimitive)
                    ? element.getAsString()
                    : null;
            this.type = ChatRequest.Type.getType(type);
        }
    }

    public boolean hasError() {
        return result != OK;
    }

    public ChatRequest.Type getType() {
        return type;
    }

    public JsonObject getObject() {
        return object;
    }

    public String getChatId() {
        JsonElement element = object.get("chatId");
        return (element instanceof JsonPrimitive) ? element.getAsString() : null;
    }

    public String getServerDate() {
        JsonElement element = object.get("date");
        return (element instanceof JsonPrimitive) ? element.getAsString() : null;
    }

    /**
     * Returns null, not an empty list, when "messages" is missing, is not an array or is empty.
     * Entries that Gson turns into null are skipped, so the list can be shorter than the array.
     */
    public List<Message> getMessages(boolean setDateIfMissing, long systemTimeMillis) {
        JsonElement element = object.get("messages");
        if (element instanceof JsonArray) {
            JsonArray array = (JsonArray) element;
            int length = array.size();
            if (length > 0) {
                List<Message> messages = new ArrayList<>(length);
                Message message;
                for (int i = 0; i < length; i++) {
                    message = gson.fromJson(array.get(i), Message.class);
                    if (message != null) {
                        // With setDateIfMissing, a message with no date gets the time given by
                        // systemTimeMillis, formatted by ChatDateFormatter, so the caller decides
                        // which clock is used.
                        if (setDateIfMissing && TextUtils.isEmpty(message.getDate())) {
                            message.setDate(ChatDateFormatter.getNowString(systemTimeMillis));
                        }
                        messages.add(message);
                    }
                }
                return messages;
            }
        }
        return null;
    }
}
