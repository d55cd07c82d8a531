package ru.taltavia.faktura.chat.client;

/**
 * Состояние веб-сокета: CREATED -> CONNECTING -> OPEN -> CLOSING -> CLOSED.
 */
public enum WebSocketState {
    CREATED,
    CONNECTING,
    OPEN,
    CLOSING,
    CLOSED
}
