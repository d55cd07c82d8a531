// Stand-in for the bank's server (not the bank's real server): the front of its port. The chat with the bank is a
// WebSocket at <base>v1/json/chat on the same port as the JSON API: the front takes that upgrade itself (the
// WebSocket protocol, RFC 6455, is done here) and passes every other connection unchanged to the HTTP server.
package bankserver;

import bankserver.BankServer.BankError;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class ChatFront {
    private static final String CHAT_PATH = "/v1/json/chat";
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /** ChatDateFormatter's server format. */
    private static final DateTimeFormatter CHAT_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    private final ServerSocket server;
    private final int httpPort;
    private final Bank bank;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    ChatFront(int port, int httpPort, Bank bank) throws IOException {
        this.httpPort = httpPort;
        this.bank = bank;
        server = new ServerSocket();
        server.setReuseAddress(true);
        for (int tries = 1; ; tries++) { // a stand-in stopped just before may still be letting the port go
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                break;
            } catch (BindException e) {
                if (tries == 50) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
        Thread acceptor = new Thread(this::accept, "bank-front");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        close(server);
        for (Socket socket : open) {
            close(socket);
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                open.add(client);
                Thread connection = new Thread(() -> serve(client), "bank-front-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return; // stopped
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            byte[] head = readHead(in);
            if (head.length == 0) {
                return;
            }
            String[] lines = new String(head, StandardCharsets.ISO_8859_1).split("\r\n");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
                }
            }
            String[] request = lines[0].split(" ");
            String path = request.length > 1 ? request[1].split("\\?")[0] : "";
            if ("GET".equals(request[0]) && path.endsWith(CHAT_PATH) && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                chat(client, in, headers);
            } else {
                passToHttp(client, in, head);
            }
        } catch (IOException e) {
            // the connection closed
        } finally {
            open.remove(client);
        }
    }

    /** The request line and headers, up to the empty line. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            byte[] bytes = head.toByteArray();
            int n = bytes.length;
            if (n >= 4 && bytes[n - 4] == '\r' && bytes[n - 3] == '\n' && bytes[n - 2] == '\r' && bytes[n - 1] == '\n') {
                break;
            }
        }
        return head.toByteArray();
    }

    /** The connection as it came, to the HTTP server and back. */
    private void passToHttp(Socket client, InputStream in, byte[] head) throws IOException {
        try (Socket http = new Socket(InetAddress.getLoopbackAddress(), httpPort)) {
            open.add(http);
            OutputStream toHttp = http.getOutputStream();
            toHttp.write(head);
            toHttp.flush();
            Thread requests = new Thread(() -> {
                try {
                    in.transferTo(toHttp);
                    http.shutdownOutput();
                } catch (IOException e) {
                    close(http);
                }
            }, "bank-front-requests");
            requests.setDaemon(true);
            requests.start();
            http.getInputStream().transferTo(client.getOutputStream());
        } finally {
            open.removeIf(Socket::isClosed);
        }
    }

    // ---- the chat: CHAT opens the user's chat, HISTORY pages its messages, SEND adds one; the bank's answer comes as INCOMING

    private void chat(Socket client, InputStream in, Map<String, String> headers) throws IOException {
        OutputStream out = client.getOutputStream();
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((headers.get("sec-websocket-key") + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        String sessionId = sessionCookie(headers.get("cookie"));
        while (true) {
            int first = in.read();
            int second = in.read();
            if (first < 0 || second < 0) {
                return;
            }
            int opcode = first & 0x0F;
            long length = second & 0x7F;
            if (length == 126) {
                length = (in.read() << 8) | in.read();
            } else if (length == 127) {
                length = 0;
                for (int i = 0; i < 8; i++) {
                    length = (length << 8) | in.read();
                }
            }
            byte[] mask = (second & 0x80) != 0 ? in.readNBytes(4) : null;
            byte[] payload = in.readNBytes((int) length);
            for (int i = 0; mask != null && i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            if (opcode == 0x8) { // close: answered with the same code
                writeFrame(out, 0x8, payload);
                return;
            } else if (opcode == 0x9) {
                writeFrame(out, 0xA, payload);
            } else if (opcode == 0x1) {
                for (JsonObject answer : answer(sessionId, JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject())) {
                    writeFrame(out, 0x1, answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static String sessionCookie(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("JSESSIONID=")) {
                    return cookie.trim().substring("JSESSIONID=".length());
                }
            }
        }
        return null;
    }

    private static synchronized void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        out.write(0x80 | opcode);
        if (payload.length < 126) {
            out.write(payload.length);
        } else if (payload.length < 65536) {
            out.write(126);
            out.write(payload.length >> 8);
            out.write(payload.length & 0xFF);
        } else {
            out.write(127);
            for (int i = 7; i >= 0; i--) {
                out.write((int) ((long) payload.length >> (8 * i)) & 0xFF);
            }
        }
        out.write(payload);
        out.flush();
    }

    /** The answers to one message of the app (ChatWebSocketHandler reads "info.type", "result", "chatId", "date", "messages"). */
    private JsonObject[] answer(String sessionId, JsonObject request) {
        JsonElement info = request.get("info");
        String type = info != null && info.isJsonObject() ? Bank.string(info.getAsJsonObject(), "type") : null;
        JsonObject answer = new JsonObject();
        JsonObject answerInfo = new JsonObject();
        answerInfo.addProperty("type", type);
        answer.add("info", answerInfo);
        synchronized (bank) {
            JsonObject chat = bank.data.getAsJsonObject("chat");
            try {
                bank.checkSession(sessionId);
                if (!"CHAT".equals(type) && !Bank.string(chat, "chatId").equals(Bank.string(request, "chatId"))) {
                    throw new BankError(Bank.SERVER_MESSAGE, "Чат не найден");
                }
                answer.addProperty("result", 0);
                if ("CHAT".equals(type)) {
                    answer.add("chatId", chat.get("chatId"));
                    answer.addProperty("date", LocalDateTime.now().format(CHAT_DATE));
                } else if ("HISTORY".equals(type)) {
                    answer.add("messages", history(chat.getAsJsonArray("messages"), request));
                } else if ("SEND".equals(type)) {
                    String text = Bank.text(Bank.string(request, "msg"));
                    if (text.isEmpty()) {
                        throw new BankError(Bank.SERVER_MESSAGE, "Введите сообщение");
                    }
                    JsonObject sent = message(chat.getAsJsonArray("messages"), text, false);
                    sent.add("locMsgId", request.get("locMsgId"));
                    answer.add("messages", array(sent));
                    JsonObject incoming = new JsonObject();
                    JsonObject incomingInfo = new JsonObject();
                    incomingInfo.addProperty("type", "INCOMING");
                    incoming.add("info", incomingInfo);
                    incoming.addProperty("result", 0);
                    incoming.add("messages", array(message(chat.getAsJsonArray("messages"), Bank.string(bank.user, "firstName")
                            + ", " + Bank.string(chat, "answer") + " «" + text + "»", true)));
                    return new JsonObject[]{answer, incoming};
                } else {
                    throw new BankError(Bank.INVALID_PARAMETERS, "Неизвестный запрос чата " + type);
                }
            } catch (BankError e) {
                answer.addProperty("result", e.code);
                answer.addProperty("message", e.getMessage());
            }
        }
        return new JsonObject[]{answer};
    }

    /** The newest messages older than lastId (all if none), count at most, oldest first. */
    private static JsonArray history(JsonArray messages, JsonObject request) {
        JsonElement lastId = request.get("lastId");
        JsonElement count = request.get("count");
        int limit = count == null || count.isJsonNull() ? messages.size() : count.getAsInt();
        List<JsonElement> newestFirst = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && newestFirst.size() < limit; i--) {
            JsonObject message = messages.get(i).getAsJsonObject();
            if (lastId == null || lastId.isJsonNull() || message.get("id").getAsLong() < lastId.getAsLong()) {
                newestFirst.add(message);
            }
        }
        JsonArray page = new JsonArray();
        for (int i = newestFirst.size() - 1; i >= 0; i--) {
            page.add(newestFirst.get(i));
        }
        return page;
    }

    private static JsonObject message(JsonArray messages, String text, boolean incoming) {
        JsonObject message = new JsonObject();
        message.addProperty("id", Bank.nextId(messages, "id"));
        message.addProperty("msg", text);
        message.addProperty("date", LocalDateTime.now().format(CHAT_DATE));
        message.addProperty("incoming", incoming);
        messages.add(message);
        return message;
    }

    private static JsonArray array(JsonObject item) {
        JsonArray array = new JsonArray();
        array.add(item);
        return array;
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
