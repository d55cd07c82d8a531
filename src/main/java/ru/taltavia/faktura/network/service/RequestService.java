/*
 * Runs a parcelled Request, either from an Intent in onHandleIntent or directly through syncCall.
 * Both paths first let the request preprocess when it reports additional actions, and use a
 * non-null result from that without creating a NetworkConnection. Otherwise a NetworkConnection
 * executes the request with this service as its handler. The success, progress and failure
 * callbacks all build a Bundle and pass it to sendResult, which delivers it only when a receiver
 * is present.
 */
package ru.taltavia.faktura.network.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.impl.RequestManager;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.utils.FakturaLog;

public final class RequestService extends MultiThreadedIntentService implements NetworkConnection.Handler {

    public static final String INTENT_EXTRA_REQUEST = "com.ftc.faktura.extra.request";
    public static final String INTENT_EXTRA_RECEIVER = "com.ftc.faktura.extra.receiver";
    private static final String LOG_TAG = RequestService.class.getSimpleName();

    @Override
    protected final void onHandleIntent(final Intent intent) {
        final Request request = intent.getParcelableExtra(INTENT_EXTRA_REQUEST);
        final ResultReceiver receiver = intent.getParcelableExtra(INTENT_EXTRA_RECEIVER);

        // Read before any work is done so later comparisons can tell whether preprocessing or
        // execution changed the request's action state; when it did, the request itself goes back
        // with the result as the next task.
        final int actions = request.needAdditionalActions();

        try {
            if (actions != Request.NOT_REQUIRED) {
                // A non-null bundle here is the whole answer, so the network call is skipped.
                final Bundle response = request.preprocess();
                if (response != null) {
                    sendSuccess(receiver, response, null);
                    return;
                }
            }
            // Passing this service as the handler lets the connection report progress and results
            // through the methods below.
            final NetworkConnection connection = new NetworkConnection(this, receiver, request);
            sendSuccess(receiver, connection.execute(), actions == request.needAdditionalActions() ? null : request);
        } catch (ConnectionException e) {
            FakturaLog.e(LOG_TAG, "ConnectionException", e);
            sendFailure(receiver, e, actions == request.needAdditionalActions() ? null : request, RequestManager.ERROR_TYPE_CONNECTION);
        } catch (DataException e) {
            FakturaLog.e(LOG_TAG, "DataException", e);
            sendFailure(receiver, e, actions == request.needAdditionalActions() ? null : request, RequestManager.ERROR_TYPE_DATA);
        } catch (CustomRequestException e) {
            FakturaLog.w(LOG_TAG, "Custom Exception", e);
            sendFailure(receiver, e, actions == request.needAdditionalActions() ? null : request, RequestManager.ERROR_TYPE_CUSTOM);
        } catch (RuntimeException e) {
            FakturaLog.e(LOG_TAG, "RuntimeException", e);
            sendFailure(receiver, null, null, RequestManager.ERROR_TYPE_DATA);
        }
    }

    /**
     * Follows the same steps as onHandleIntent but has no receiver or handler, so the result is
     * returned and checked exceptions reach the caller instead of becoming failure bundles.
     */
    public static Bundle syncCall(Request request) throws ConnectionException, DataException, CustomRequestException {

        if (request.needAdditionalActions() != Request.NOT_REQUIRED) {
            final Bundle response = request.preprocess();
            if (response != null) {
                return response;
            }
        }
        final NetworkConnection connection = new NetworkConnection(null, null, request);
        return connection.execute();
    }

    @Override
    public Bundle sendSuccess(ResultReceiver receiver, Bundle response, Request nextTask) {

        // A bundle is created here only to carry a next task; sendResult creates an empty one
        // later if a receiver needs it.
        if (nextTask != null) {
            if (response == null) {
                response = new Bundle();
            }
            response.putParcelable(RequestManager.NEW_REQUEST_TAG, nextTask);
        }
        
        return sendResult(receiver, response, RequestManager.SUCCESS_CODE);
    }

    @Override
    public Bundle sendProgress(ResultReceiver receiver, double progress) {
        final Bundle response = new Bundle();
        response.putDouble(RequestManager.RECEIVER_EXTRA_PROGRESS, progress);
        // The progress code is stored in the bundle as its result type and is also sent as the
        // result code.
        response.putInt(RequestManager.RECEIVER_EXTRA_RESULT_TYPE, RequestManager.PROGRESS_CODE);
        return sendResult(receiver, response, RequestManager.PROGRESS_CODE);
    }

    @Override
    public Bundle sendFailure(ResultReceiver receiver, Exception exception, Request nextTask, int errorType) {
        final Bundle response = new Bundle();
        response.putInt(RequestManager.RECEIVER_EXTRA_RESULT_TYPE, errorType);
        response.putSerializable(RequestManager.BUNDLE_EXTRA_ERROR, exception);
        response.putParcelable(RequestManager.NEW_REQUEST_TAG, nextTask);
        return sendResult(receiver, response, errorType);
    }

    private Bundle sendResult(ResultReceiver receiver, Bundle response, int resultCode) {
        FakturaLog.d(LOG_TAG, "sendResult : " + (resultCode == RequestManager.SUCCESS_CODE ? "Success" : "Failure"));

        // With no receiver nothing is sent, and the response is returned as given, possibly null.
        if (receiver != null) {
            if (response == null) {
                response = new Bundle();
            }
            receiver.send(resultCode, response);
        }
        return response;
    }
}
