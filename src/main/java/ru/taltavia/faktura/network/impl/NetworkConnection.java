/*
 * Bundles a request with a result receiver and a callback handler, then hands all three to
 * NetworkConnectionImpl.execute. The Handler interface is how the executor reports failure,
 * progress and success to the receiver, each call returning a Bundle.
 */
package ru.taltavia.faktura.network.impl;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.Serializable;

import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.request.Request;

public final class NetworkConnection {

    private Request request;
    private Handler handler;
    private ResultReceiver receiver;

    public interface Handler {
        Bundle sendFailure(ResultReceiver receiver, Exception e, Request request,
                           int errorCode);

        Bundle sendProgress(ResultReceiver receiver, double progress);

        Bundle sendSuccess(ResultReceiver receiver, Bundle data, Request request);
    }

    public enum Method implements Serializable {
        GET,
        POST,
        PUT,
        DELETE
    }

    public NetworkConnection(Handler handler, ResultReceiver receiver, Request request) {
        this.handler = handler;
        this.receiver = receiver;
        this.request = request;
    }

    /**
     * Delegates to the static executor with the stored fields; failures surface as connection,
     * data or request-specific exceptions.
     */
    public Bundle execute() throws ConnectionException, DataException, CustomRequestException {
        return NetworkConnectionImpl.execute(handler, receiver, request);
    }
}
