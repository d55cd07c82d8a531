package ru.taltavia.faktura.network.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.network.service.RequestService;

/** A request through RequestManager, RequestService and NetworkConnectionImpl to a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    static class EchoRequest extends Request {
        EchoRequest() {
            super("json/echo", NetworkConnection.Method.POST);
            appendParameter("name", "Ivan");
        }

        @Override
        public Bundle parse(String data) throws JSONException {
            Bundle bundle = new Bundle();
            bundle.putString("echo", new JSONObject(data).getString("echo"));
            return bundle;
        }
    }

    static class Listener implements RequestListener {
        Bundle result;
        String error;

        @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
        @Override public int getType() { return NOT_VISIBLE; }
        @Override public void onRequestFinished(Request request, Bundle bundle) { result = bundle; }
        @Override public void onRequestConnectionError(Request request, String message) { error = message; }
        @Override public void onRequestCustomError(Request request, CustomRequestException e) { error = e.getMessage(); }
        @Override public void onProgress(double progress) { }
    }

    /** Sends the request as the app does, then does the host's part: runs the started service and idles the looper. */
    private static Listener send(String baseUrl) throws InterruptedException {
        Request.setBaseUrl(baseUrl);
        Listener listener = new Listener();
        Application app = RuntimeEnvironment.getApplication();
        new RequestManager() { }.execute(new EchoRequest().addListener(listener), app);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(RequestService.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 200 && listener.result == null && listener.error == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return listener;
    }

    @Test
    public void requestReachesServerAndListenerGetsParsedResult() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            byte[] answer = ("{\"echo\":\"" + exchange.getRequestMethod() + " " + path + " "
                    + Request.getParameterValueByName(body, "name") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            Listener listener = send("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            assertNull(listener.error);
            assertEquals("POST /" + Request.WS_PROTOCOL_VERSION + "json/echo Ivan", listener.result.getString("echo"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void listenerGetsConnectionErrorWhenNothingListens() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Listener listener = send("http://127.0.0.1:" + port + "/");
        assertNull(listener.result);
        assertEquals("No connection to the server", listener.error);
    }
}
