/*
 * Bridges the WebSocket client's callbacks to a Delegate through the delegate's view. Each
 * connection, error, disconnect and text callback is logged and then posted with View.post, so the
 * delegate runs on the view's UI thread. A disconnect whose client close frame has code 1002
 * becomes a reconnectChat call instead of onDisconnected. Each incoming text message refreshes the
 * session's last-update time before the delegate sees it. State changes and outgoing frames are
 * only logged.
 */
package ru.taltavia.faktura.multibank.api.chat;

import android.view.View;

import java.util.List;
import java.util.Map;

import ru.taltavia.faktura.chat.client.WebSocket;
import ru.taltavia.faktura.chat.client.WebSocketAdapter;
import ru.taltavia.faktura.chat.client.WebSocketException;
import ru.taltavia.faktura.chat.client.WebSocketFrame;
import ru.taltavia.faktura.chat.client.WebSocketState;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.utils.FakturaLog;

public class ChatAdapter extends WebSocketAdapter {

    /**
     * Must be non-null and must return a view from getView whenever a callback arrives, since
     * every forwarded event is posted through that view.
     */
    private Delegate delegate;

    public interface Delegate {
        void reconnectChat();

        void onConnected(WebSocket websocket, Map<String, List<String>> headers);

        void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer);

        void onConnectError(WebSocket websocket, WebSocketException exception);

        void onTextMessage(WebSocket websocket, String text);

        View getView();
    }

    public ChatAdapter(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Log lines are tagged with the client's class name, "WebSocket", not with this adapter's
     * name.
     */
    private static final String TAG = WebSocket.class.getSimpleName();

    @Override
    public void onStateChanged(WebSocket websocket, WebSocketState newState) {
        FakturaLog.d(TAG, "onStateChanged: " + (newState == null ? "" : newState.name()));
    }

    @Override
    public void onConnected(final WebSocket websocket, final Map<String, List<String>> headers) {
        FakturaLog.d(TAG, "onConnected");
        // The arguments are final so the posted runnable can hand them to the delegate later, on
        // the UI thread.
        delegate.getView().post(new Runnable() {
            @Override
            public void run() {
                delegate.onConnected(websocket, headers);
            }
        });
    }

    @Override
    public void onConnectError(final WebSocket websocket, final WebSocketException exception) {
        FakturaLog.d(TAG, "onStateChanged: " + (exception == null ? "" : exception.getMessage()));
        delegate.getView().post(new Runnable() {
            @Override
            public void run() {
                delegate.onConnectError(websocket, exception);
            }
        });

    }

    @Override
    public void onDisconnected(final WebSocket websocket, final WebSocketFrame serverCloseFrame, final WebSocketFrame clientCloseFrame, final boolean closedByServer) {
        FakturaLog.d(TAG, "onDisconnected: closedByServer " + closedByServer);
        delegate.getView().post(new Runnable() {
            @Override
            public void run() {
                // Close code 1002 is the WebSocket protocol-error code, and in that case the chat
                // is reconnected and onDisconnected is not called at all.
                if (clientCloseFrame.getCloseCode() == 1002) {
                    delegate.reconnectChat();
                } else {
                    delegate.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                }
            }
        });
    }

    @Override
    public void onTextMessage(final WebSocket websocket, final String text) {
        FakturaLog.d(TAG, "onTextMessage: " + text);
        delegate.getView().post(new Runnable() {
            @Override
            public void run() {
                // The session time is updated on the UI thread just before the delegate handles
                // the message, so any received text counts as session activity.
                Session.updateLastUpdateSessionTime();
                delegate.onTextMessage(websocket, text);
            }
        });
    }


    @Override
    public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) {
        FakturaLog.d(TAG, "onSendingFrame: " + (frame == null ? null : frame.getPayloadText()));
    }
}
