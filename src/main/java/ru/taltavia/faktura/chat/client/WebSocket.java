package ru.taltavia.faktura.chat.client;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Клиент WebSocket (RFC 6455): рукопожатие HTTP Upgrade с дополнительными заголовками, текстовые
 * сообщения, ping/pong и закрытие соединения. Создаётся {@link WebSocketFactory}.
 * Соединение устанавливается и читается в отдельном потоке, фреймы отправляются в потоке записи;
 * события приходят слушателям из этих потоков.
 */
public class WebSocket {

    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int NORMAL_CLOSURE = 1000;
    /** Сервер закрыл соединение без close-фрейма или нарушил протокол */
    private static final int PROTOCOL_ERROR = 1002;
    /** Ошибка ввода-вывода при чтении */
    private static final int IO_ERROR = 1008;
    /** Сколько ждать ответного close-фрейма сервера, прежде чем закрыть сокет */
    private static final long CLOSE_DELAY_SECONDS = 10;

    private final String host;
    private final int port;
    private final String hostHeader;
    private final String path;
    private final SSLSocketFactory sslSocketFactory;
    private final HostnameVerifier hostnameVerifier;
    private final List<String[]> headers = new ArrayList<>();
    private final List<WebSocketAdapter> listeners = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor();

    private volatile Socket socket;
    private volatile WebSocketState state = WebSocketState.CREATED;
    private volatile WebSocketFrame clientCloseFrame;
    private WebSocketFrame serverCloseFrame;
    private DataInputStream in;
    private OutputStream out;

    WebSocket(Socket socket, String host, int port, String hostHeader, String path,
              SSLSocketFactory sslSocketFactory, HostnameVerifier hostnameVerifier) {
        this.socket = socket;
        this.host = host;
        this.port = port;
        this.hostHeader = hostHeader;
        this.path = path;
        this.sslSocketFactory = sslSocketFactory;
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * Заголовок, добавляемый в запрос рукопожатия
     */
    public WebSocket addHeader(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }

    public WebSocket addListener(WebSocketAdapter listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * Можно ли вызвать {@link #connectAsynchronously()}: веб-сокет подключается только один раз
     */
    public boolean canConnect() {
        return state == WebSocketState.CREATED;
    }

    public boolean isOpen() {
        return state == WebSocketState.OPEN;
    }

    /**
     * Подключается в отдельном потоке; результат - onConnected или onConnectError слушателей
     *
     * @throws IllegalStateException если подключение уже выполнялось
     */
    public void connectAsynchronously() {
        synchronized (this) {
            if (state != WebSocketState.CREATED) {
                throw new IllegalStateException("The WebSocket has already been connected");
            }
            state = WebSocketState.CONNECTING;
        }
        notifyState(WebSocketState.CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, List<String>> responseHeaders;
                try {
                    responseHeaders = connect();
                } catch (WebSocketException e) {
                    closeSocket();
                    writer.shutdownNow();
                    changeState(WebSocketState.CLOSED);
                    for (WebSocketAdapter listener : listeners) {
                        listener.onConnectError(WebSocket.this, e);
                    }
                    return;
                }
                for (WebSocketAdapter listener : listeners) {
                    listener.onConnected(WebSocket.this, responseHeaders);
                }
                readFrames();
            }
        }, "WebSocket").start();
    }

    /**
     * Отправляет текстовое сообщение, если соединение открыто
     */
    public synchronized void sendText(String text) {
        if (state == WebSocketState.OPEN) {
            final WebSocketFrame frame = WebSocketFrame.text(text);
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        write(frame);
                    } catch (IOException ignored) {
                        // обрыв соединения обнаружит поток чтения
                    }
                }
            });
        }
    }

    /**
     * Закрывает соединение: отправляет close-фрейм 1000 и ждёт ответа сервера
     * (не дольше CLOSE_DELAY_SECONDS). Прерывает подключение, если оно ещё идёт.
     */
    public void disconnect() {
        WebSocketState newState;
        synchronized (this) {
            if (state == WebSocketState.CONNECTING) {
                closeSocket();
                return;
            } else if (state == WebSocketState.CREATED) {
                writer.shutdownNow();
                newState = WebSocketState.CLOSED;
            } else if (state == WebSocketState.OPEN) {
                writer.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendClose(NORMAL_CLOSURE);
                        } catch (IOException ignored) {
                            // обрыв соединения обнаружит поток чтения
                        }
                    }
                });
                writer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        closeSocket();
                    }
                }, CLOSE_DELAY_SECONDS, TimeUnit.SECONDS);
                newState = WebSocketState.CLOSING;
            } else {
                return;
            }
            state = newState;
        }
        notifyState(newState);
    }

    private Map<String, List<String>> connect() throws WebSocketException {
        Map<String, List<String>> response = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try {
            socket.connect(new InetSocketAddress(host, port));
            if (sslSocketFactory != null) {
                SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, host, port, true);
                socket = sslSocket;
                sslSocket.startHandshake();
                if (!hostnameVerifier.verify(host, sslSocket.getSession())) {
                    throw new WebSocketException("The certificate does not match the host " + host);
                }
            }
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());

            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
            StringBuilder request = new StringBuilder()
                    .append("GET ").append(path).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(hostHeader).append("\r\n")
                    .append("Connection: Upgrade\r\n")
                    .append("Upgrade: websocket\r\n")
                    .append("Sec-WebSocket-Version: 13\r\n")
                    .append("Sec-WebSocket-Key: ").append(key).append("\r\n");
            for (String[] header : headers) {
                request.append(header[0]).append(": ").append(header[1]).append("\r\n");
            }
            out.write(request.append("\r\n").toString().getBytes(UTF_8));
            out.flush();

            String statusLine = readLine();
            String[] status = statusLine.split(" ");
            if (status.length < 2 || !status[1].equals("101")) {
                throw new WebSocketException("The server did not switch to WebSocket: " + statusLine);
            }
            for (String line = readLine(); !line.isEmpty(); line = readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim();
                    if (!response.containsKey(name)) {
                        response.put(name, new ArrayList<String>());
                    }
                    response.get(name).add(line.substring(colon + 1).trim());
                }
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(UTF_8));
            List<String> accept = response.get("Sec-WebSocket-Accept");
            if (accept == null || !accept.get(0).equals(Base64.encodeToString(digest, Base64.NO_WRAP))) {
                throw new WebSocketException("Wrong Sec-WebSocket-Accept in the server's response");
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new WebSocketException("Failed to connect to " + hostHeader + ": " + e.getMessage(), e);
        }

        synchronized (this) {
            if (state != WebSocketState.CONNECTING) {
                throw new WebSocketException("Disconnected while connecting");
            }
            state = WebSocketState.OPEN;
        }
        notifyState(WebSocketState.OPEN);
        return response;
    }

    /**
     * Строка заголовка ответа рукопожатия, без CRLF
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException("The connection closed during the handshake");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    /**
     * Цикл потока чтения: до close-фрейма сервера или обрыва соединения
     */
    private void readFrames() {
        ByteArrayOutputStream message = null;
        int errorCode;
        try {
            while (true) {
                WebSocketFrame frame = WebSocketFrame.read(in);
                switch (frame.opcode) {
                    case WebSocketFrame.TEXT:
                        message = new ByteArrayOutputStream();
                        // fall through
                    case WebSocketFrame.CONTINUATION:
                        if (message == null) {
                            throw new WebSocketException("A continuation frame without a message");
                        }
                        message.write(frame.payload);
                        if (frame.fin) {
                            String text = message.toString("UTF-8");
                            message = null;
                            for (WebSocketAdapter listener : listeners) {
                                listener.onTextMessage(this, text);
                            }
                        }
                        break;
                    case WebSocketFrame.PING:
                        write(WebSocketFrame.pong(frame.payload));
                        break;
                    case WebSocketFrame.CLOSE:
                        serverCloseFrame = frame;
                        boolean closedByServer = clientCloseFrame == null;
                        if (closedByServer) {
                            changeState(WebSocketState.CLOSING);
                            sendClose(frame.payload.length >= 2 ? frame.getCloseCode() : NORMAL_CLOSURE);
                        }
                        finish(closedByServer);
                        return;
                    default:
                        // бинарные сообщения и pong не используются
                        break;
                }
            }
        } catch (EOFException | WebSocketException e) {
            errorCode = PROTOCOL_ERROR;
        } catch (IOException e) {
            errorCode = IO_ERROR;
        }
        if (clientCloseFrame == null) {
            clientCloseFrame = WebSocketFrame.close(errorCode);
        }
        finish(false);
    }

    private void finish(boolean closedByServer) {
        synchronized (this) {
            state = WebSocketState.CLOSED;
            writer.shutdownNow();
        }
        closeSocket();
        notifyState(WebSocketState.CLOSED);
        for (WebSocketAdapter listener : listeners) {
            listener.onDisconnected(this, serverCloseFrame, clientCloseFrame, closedByServer);
        }
    }

    private void sendClose(int code) throws IOException {
        clientCloseFrame = WebSocketFrame.close(code);
        write(clientCloseFrame);
    }

    private void write(WebSocketFrame frame) throws IOException {
        for (WebSocketAdapter listener : listeners) {
            listener.onSendingFrame(this, frame);
        }
        synchronized (out) {
            frame.write(out, random);
        }
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // сокет уже закрыт
        }
    }

    private void changeState(WebSocketState newState) {
        state = newState;
        notifyState(newState);
    }

    private void notifyState(WebSocketState newState) {
        for (WebSocketAdapter listener : listeners) {
            listener.onStateChanged(this, newState);
        }
    }
}
