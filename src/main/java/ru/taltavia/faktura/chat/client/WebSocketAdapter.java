package ru.taltavia.faktura.chat.client;

import java.util.List;
import java.util.Map;

/**
 * Слушатель событий {@link WebSocket}; по умолчанию все события игнорируются.
 * Вызывается из потоков веб-сокета, а не из UI-потока.
 */
public class WebSocketAdapter {

    public void onStateChanged(WebSocket websocket, WebSocketState newState) {
    }

    /**
     * Рукопожатие завершено, headers - заголовки ответа сервера
     */
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
    }

    public void onConnectError(WebSocket websocket, WebSocketException exception) {
    }

    /**
     * Соединение закрыто. clientCloseFrame всегда задан: отправленный клиентом close-фрейм либо,
     * если соединение оборвалось, фрейм с кодом причины (1002 - сервер закрыл соединение без
     * close-фрейма или нарушил протокол, 1008 - ошибка ввода-вывода)
     */
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                               WebSocketFrame clientCloseFrame, boolean closedByServer) {
    }

    public void onTextMessage(WebSocket websocket, String text) {
    }

    public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) {
    }
}
