// Stand-in for the bank's server that the app talks to (not the bank's real server): a plain HTTP server on
// this machine answering the app's JSON API (POST <base>/v1/json/<call>) from the in-memory bank of bank.json, and
// the chat's WebSocket on the same port (ChatFront).
package bankserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The HTTP side: reads a call's parameters and JSESSIONID cookie, lets {@link Bank} answer it and writes the answer
 * in the envelope that the app's ErrorHandler.processErrors reads: {"response":{"result":..,"message":..,"object":..}}.
 */
public final class BankServer {
    public static final int DEFAULT_PORT = 8787;
    public static final Path DEFAULT_DATA = Path.of("stubs", "bank-server", "bank.json");
    private static final String VERSION_PREFIX = "/v1/";
    /** The call answered with a file's bytes (DownloadFile.parseIs), its content held base64 in the answer's object. */
    static final String DOWNLOAD_CALL = "file/download";
    /** The call whose answer the app reads as a zip archive with one JSON entry (ObjectsLocationUpdate.parseIs). */
    private static final String LOCATIONS_CALL = "json/objectsLocationUpdate";
    /** The bank's news feed (RSS 2.0), not a json/ call: RssRequest reads it from the app's rss_url. */
    private static final String RSS_PATH = "/rss";
    /** The discounts, read as a zip archive too (GetDiscounts.parseIs). */
    private static final String DISCOUNTS_CALL = "json/getBankDiscounts";

    /** A result code other than 0 with the message the app shows (see ErrorHandler). */
    static final class BankError extends Exception {
        final int code;
        /** What the app reads with some codes, e.g. the next step of a service's form (6, 8). */
        final JsonElement object;

        BankError(int code, String message) {
            this(code, message, null);
        }

        BankError(int code, String message, JsonElement object) {
            super(message);
            this.code = code;
            this.object = object;
        }
    }

    /** One call of the app: its name (e.g. "json/login"), parameters, JSON request object and session cookie. */
    static final class Call {
        final String name;
        final Map<String, String> params = new HashMap<>();
        JsonObject requestObject;
        String sessionId;
        /** Set by the handler of json/login: the new session, sent back as a cookie too. */
        String newSessionId;
        /** Set by a handler whose success the app shows with the answer's message. */
        String message;

        Call(String name) {
            this.name = name;
        }

        String param(String key) {
            return params.get(key);
        }
    }

    private final HttpServer server;
    private final Bank bank;
    private ChatFront front;

    private BankServer(HttpServer server, Bank bank) {
        this.server = server;
        this.bank = bank;
    }

    public static BankServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    public static BankServer start(int port, Path bankJson) throws IOException {
        Bank bank = Bank.load(bankJson);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BankServer bankServer = new BankServer(http, bank);
        http.createContext("/", bankServer::handle);
        http.start();
        bankServer.front = new ChatFront(port, http.getAddress().getPort(), bank); // the port's WebSocket chat, the rest to http
        return bankServer;
    }

    public int getPort() {
        return front.port();
    }

    /** FCM's part (the host's): the push messages the bank sent to the device of that instanceId (messageId, text). */
    public List<Map<String, String>> pushMessagesTo(String instanceId) {
        synchronized (bank) {
            return DeviceCalls.sentTo(bank, instanceId);
        }
    }

    /** The bank configured otherwise (before the app logs in and reads it): a setting of its bankInfo's settings. */
    public void setBankSetting(String name, String value) {
        synchronized (bank) {
            bank.bankInfo.getAsJsonObject("settings").addProperty(name, value);
        }
    }

    public void stop() {
        front.stop();
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BankServer server = start(DEFAULT_PORT);
        System.out.println("Bank server stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (RSS_PATH.equals(path)) { // the bank's news feed, the app's rss_url
                send(exchange, 200, "application/rss+xml; charset=UTF-8", PlaceCalls.rss(bank).getBytes(StandardCharsets.UTF_8));
                return;
            }
            int versionAt = path.indexOf(VERSION_PREFIX);
            String name = versionAt < 0 ? "" : path.substring(versionAt + VERSION_PREFIX.length());
            if (!name.startsWith("json/") && !name.startsWith("file/")) {
                send(exchange, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Call call = readCall(exchange, name);
            JsonObject answer = new JsonObject();
            try {
                JsonElement object = bank.answer(call);
                answer.addProperty("result", 0);
                answer.add("message", call.message == null ? JsonNull.INSTANCE : new JsonPrimitive(call.message));
                answer.add("object", object == null ? JsonNull.INSTANCE : object);
            } catch (BankError e) {
                answer.addProperty("result", e.code);
                answer.addProperty("message", e.getMessage());
                answer.add("object", e.object == null ? JsonNull.INSTANCE : e.object);
            } catch (RuntimeException e) { // a fault of the stand-in or its data: the app's "service unavailable"
                e.printStackTrace();
                answer.addProperty("result", -1);
                answer.addProperty("message", String.valueOf(e));
                answer.add("object", JsonNull.INSTANCE);
            }
            if (call.newSessionId != null) {
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + call.newSessionId + "; Path=/; HttpOnly");
            }
            if (DOWNLOAD_CALL.equals(name) && answer.get("result").getAsInt() == 0) { // the file itself, else the error
                send(exchange, 200, "application/octet-stream",
                        Base64.getDecoder().decode(answer.getAsJsonObject("object").get("content").getAsString()));
            } else if (LOCATIONS_CALL.equals(name) || DISCOUNTS_CALL.equals(name)) {
                send(exchange, 200, "application/zip", zip("objects.json", answer.toString()));
            } else {
                JsonObject envelope = new JsonObject();
                envelope.add("response", answer);
                send(exchange, 200, "application/json; charset=UTF-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static Call readCall(HttpExchange exchange, String name) throws IOException {
        Call call = new Call(name);
        addForm(call.params, exchange.getRequestURI().getRawQuery());
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String body = new String(bytes, StandardCharsets.UTF_8);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            readUpload(call, bytes, contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()));
        } else if (contentType != null && contentType.contains("json")) {
            // JsonRequest: {"info":{<parameters>},"requestObject":{...}}
            JsonObject json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            JsonElement info = json.get("info");
            if (info != null && info.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : info.getAsJsonObject().entrySet()) {
                    call.params.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
                }
            }
            JsonElement requestObject = json.get("requestObject");
            call.requestObject = requestObject != null && requestObject.isJsonObject() ? requestObject.getAsJsonObject() : null;
        } else {
            addForm(call.params, body);
        }
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String c = cookie.trim();
                    if (c.startsWith("JSESSIONID=")) {
                        call.sessionId = c.substring("JSESSIONID=".length());
                    }
                }
            }
        }
        return call;
    }

    /**
     * The app's file upload (NetworkConnectionImpl): a part for each parameter, then one with the file, whose name and
     * bytes (base64) become the call's "fileName" and "fileContent".
     */
    private static void readUpload(Call call, byte[] bytes, String boundary) {
        String raw = new String(bytes, StandardCharsets.ISO_8859_1); // one char per byte, to find the parts' bounds
        String delimiter = "--" + boundary;
        Pattern name = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
        for (int part = raw.indexOf(delimiter); part >= 0; ) {
            int start = raw.indexOf("\r\n\r\n", part);
            int next = raw.indexOf("\r\n" + delimiter, Math.max(start, part));
            if (start < 0 || next < 0) {
                break;
            }
            Matcher header = name.matcher(raw.substring(part, start));
            if (header.find() && header.group(2) != null) {
                int end = raw.startsWith("\r\n", next - 2) && next - 2 >= start + 4 ? next - 2 : next; // the app's line break after the file
                call.params.put("fileName", URLDecoder.decode(header.group(2), StandardCharsets.UTF_8));
                call.params.put("fileContent", Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, start + 4, end)));
            } else if (header.find(0)) {
                call.params.put(header.group(1), new String(bytes, start + 4, next - start - 4, StandardCharsets.UTF_8));
            }
            part = next + 2;
        }
    }

    static void addForm(Map<String, String> params, String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] zip(String entryName, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
