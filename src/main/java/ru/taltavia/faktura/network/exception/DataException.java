/*
 * Signals a data failure; every constructor forwards to ResourcesException, so the message is
 * resolved through its getMessage(Context).
 */
package ru.taltavia.faktura.network.exception;

public final class DataException extends ResourcesException {

    private static final long serialVersionUID = -2714763392600136373L;

    public DataException(int message) {
        super(message);
    }

    public DataException(String message) {
        super(message);
    }

    public DataException(int message, Throwable throwable) {
        super(message, throwable);
    }
}
