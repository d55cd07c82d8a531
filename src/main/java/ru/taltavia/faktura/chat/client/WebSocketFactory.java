package ru.taltavia.faktura.chat.client;

import java.io.IOException;
import java.net.URI;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Создаёт {@link WebSocket} по адресу ws://, wss:// (или http://, https://).
 * Для защищённых соединений можно задать свои SSLSocketFactory и HostnameVerifier.
 */
public class WebSocketFactory {

    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;

    public WebSocketFactory setSSLSocketFactory(SSLSocketFactory factory) {
        sslSocketFactory = factory;
        return this;
    }

    public WebSocketFactory setHostnameVerifier(HostnameVerifier verifier) {
        hostnameVerifier = verifier;
        return this;
    }

    /**
     * Создаёт ещё не подключённый веб-сокет
     *
     * @throws IllegalArgumentException если адрес не ws/wss/http/https или без хоста
     */
    public WebSocket createSocket(String uri) throws IOException {
        URI parsed = URI.create(uri);
        String scheme = parsed.getScheme() == null ? "" : parsed.getScheme().toLowerCase();
        boolean secure = scheme.equals("wss") || scheme.equals("https");
        if (!secure && !scheme.equals("ws") && !scheme.equals("http") || parsed.getHost() == null) {
            throw new IllegalArgumentException("Not a WebSocket URI: " + uri);
        }

        String host = parsed.getHost();
        int port = parsed.getPort() < 0 ? (secure ? 443 : 80) : parsed.getPort();
        String hostHeader = parsed.getPort() < 0 ? host : host + ":" + port;
        String path = parsed.getRawPath() == null || parsed.getRawPath().isEmpty() ? "/" : parsed.getRawPath();
        if (parsed.getRawQuery() != null) {
            path += "?" + parsed.getRawQuery();
        }

        SSLSocketFactory ssl = null;
        HostnameVerifier verifier = null;
        if (secure) {
            ssl = sslSocketFactory != null ? sslSocketFactory : (SSLSocketFactory) SSLSocketFactory.getDefault();
            verifier = hostnameVerifier != null ? hostnameVerifier : HttpsURLConnection.getDefaultHostnameVerifier();
        }
        return new WebSocket(SocketFactory.getDefault().createSocket(), host, port, hostHeader, path, ssl, verifier);
    }
}
