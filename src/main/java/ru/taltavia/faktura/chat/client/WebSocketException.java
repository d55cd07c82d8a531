package ru.taltavia.faktura.chat.client;

/**
 * Ошибка установки соединения или протокола веб-сокета.
 */
public class WebSocketException extends Exception {

    WebSocketException(String message) {
        super(message);
    }

    WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
