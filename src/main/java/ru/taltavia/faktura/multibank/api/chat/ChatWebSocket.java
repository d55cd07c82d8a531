/*
 * Creates the chat WebSocket client for the current server and session. The URL is the base URL
 * from Request, followed by the protocol-version prefix and "json/chat". When a session id exists,
 * it is sent as a JSESSIONID cookie header. Creation failures are recorded with Crashlytics and
 * give null, so callers must check the result.
 */
package ru.taltavia.faktura.multibank.api.chat;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import ru.taltavia.faktura.chat.client.WebSocket;
import ru.taltavia.faktura.chat.client.WebSocketFactory;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.impl.NetworkConnectionImpl;
import ru.taltavia.faktura.network.request.Request;

public class ChatWebSocket {

    private static final String URL = Request.WS_PROTOCOL_VERSION + "json/chat";

    public static WebSocket createWebSocket() {
        WebSocketFactory webSocketFactory = new WebSocketFactory();
        // getBaseUrl is read on every call, so a changed server address applies to the next socket
        // that is created.
        String url = Request.getBaseUrl() + URL;
        try {
            //Если в качестве соединения HTTPS и проверка SSL-сертификатов отключена
            if (url.startsWith("https") && !Request.isSslValidationEnabled()) {
                //Установка пустого Handler'а для неизвестного хоста и SSL-Socket factory
                //не валидирующих сертификаты
                webSocketFactory
                        .setSSLSocketFactory(NetworkConnectionImpl.getAllHostsValidSocketFactory())
                        .setHostnameVerifier(NetworkConnectionImpl.getAllHostsValidVerifier());
            }

            WebSocket ws = webSocketFactory.createSocket(url);

            // Without a session id, the socket is returned with no cookie header.
            if (Session.getSessionId() != null) {
                ws.addHeader("cookie", "JSESSIONID=" + Session.getSessionId());
            }

            return ws;
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            FakturaApp.crashlytics.recordException(e);
            e.printStackTrace();
        }
        return null;
    }
}
