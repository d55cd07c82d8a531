package ru.taltavia.faktura.network.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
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

        final int actions = request.needAdditionalActions();

        // Result codes: 0 success, 1 connection error, 2 data error, 3 custom error
        try {
            if (actions != 0) {
                final Bundle response = request.preprocess();
                if (response != null) {
                    sendSuccess(receiver, response, null);
                    return;
                }
            }
            final NetworkConnection connection = new NetworkConnection(this, receiver, request);
            sendSuccess(receiver, connection.execute(), actions == request.needAdditionalActions() ? null : request);
        } catch (ConnectionException e) {
            FakturaLog.e(LOG_TAG, "ConnectionException", e);
            sendFailure(receiver, e, actions == request.needAdditionalActions() ? null : request, 1);
        } catch (DataException e) {
            FakturaLog.e(LOG_TAG, "DataException", e);
            sendFailure(receiver, e, actions == request.needAdditionalActions() ? null : request, 2);
        } catch (CustomRequestException e) {
            FakturaLog.w(LOG_TAG, "Custom Exception", e);
            sendFailure(receiver, e, actions == request.needAdditionalActions() ? null : request, 3);
        } catch (RuntimeException e) {
            FakturaLog.e(LOG_TAG, "RuntimeException", e);
            sendFailure(receiver, null, null, 2);
        }
    }

    public static Bundle syncCall(Request request) throws ConnectionException, DataException, CustomRequestException {

        if (request.needAdditionalActions() != 0) {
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

        if (nextTask != null) {
            if (response == null) {
                response = new Bundle();
            }
            response.putParcelable("new_request_tag", nextTask);
        }
        
        return sendResult(receiver, response, 0);
    }

    @Override
    public Bundle sendProgress(ResultReceiver receiver, double progress) {
        final Bundle response = new Bundle();
        response.putDouble("com.ftc.faktura.extra.progress.bytes", progress);
        response.putInt("com.ftc.faktura.extra.receiver.type", 4);
        return sendResult(receiver, response, 4);
    }

    @Override
    public Bundle sendFailure(ResultReceiver receiver, Exception exception, Request nextTask, int errorType) {
        final Bundle response = new Bundle();
        response.putInt("com.ftc.faktura.extra.receiver.type", errorType);
        response.putSerializable("com.ftc.faktura.extra.error", exception);
        response.putParcelable("new_request_tag", nextTask);
        return sendResult(receiver, response, errorType);
    }

    private Bundle sendResult(ResultReceiver receiver, Bundle response, int resultCode) {
        FakturaLog.d(LOG_TAG, "sendResult : " + (resultCode == 0 ? "Success" : "Failure"));

        if (receiver != null) {
            if (response == null) {
                response = new Bundle();
            }
            receiver.send(resultCode, response);
        }
        return response;
    }
}
