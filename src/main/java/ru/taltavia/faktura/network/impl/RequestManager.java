/*
 * Tracks network requests while they run and routes each outcome back to the listeners that asked
 * for it. execute either joins a new listener to an equal request that is already running, answers
 * from a cache hook, or starts RequestService with a RequestReceiver and the request as intent
 * extras. The receiver gets results on the main looper, caches final ones in a six-entry memory
 * cache and fans them out through ListenerHolder to processData. That method reads the bundle's
 * result type and calls the matching listener callback. mRequestReceiverMap is the shared
 * in-progress registry: an entry is added in execute and removed when a final, non-progress result
 * arrives.
 */
package ru.taltavia.faktura.network.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.collection.LruCache;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ru.taltavia.faktura.network.AbstractSession;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.ResourcesException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.network.service.RequestService;
import ru.taltavia.faktura.utils.FakturaLog;

public class RequestManager {

    private static final String TAG = RequestManager.class.getSimpleName();

    /**
     * Bundle keys that the service side and processData share: the result type, the progress value
     * and the serialized exception.
     */
    public static final String RECEIVER_EXTRA_RESULT_TYPE = "com.ftc.faktura.extra.receiver.type",
            RECEIVER_EXTRA_PROGRESS = "com.ftc.faktura.extra.progress.bytes",
            BUNDLE_EXTRA_ERROR = "com.ftc.faktura.extra.error";

    /**
     * Result types read from the bundle by processData. PROGRESS_CODE is the only one that does
     * not end the request or remove it from the map.
     */
    public static final int SUCCESS_CODE = 0,
            ERROR_TYPE_CONNECTION = 1,
            ERROR_TYPE_DATA = 2,
            ERROR_TYPE_CUSTOM = 3,
            PROGRESS_CODE = 4;
    public static final String NEW_REQUEST_TAG = "new_request_tag";
    protected static RequestManager sInstance;

    /**
     * {@link HashMap<Request, RequestReceiver>} is required here because some times you have two copy of request but with different listeners
     * so you should send request only once.
     */
    private final HashMap<Request, RequestReceiver> mRequestReceiverMap = new HashMap<>();
    /**
     * Holds the last result bundle of up to six requests, keyed by request equality, so
     * callListenerWithCachedData can replay a finished result.
     */
    private final LruCache<Request, Bundle> mMemoryCache = new LruCache<>(6);

    protected RequestManager() {
    }

    /**
     * Request equality ignores the random reqId parameter, so two calls built with the same url,
     * method and parameters share one receiver and one network call.
     */
    protected void execute(Request request, Context context) {
        RequestListener listener = request.getListener();
        if (mRequestReceiverMap.containsKey(request)) {
            FakturaLog.d(TAG, "This request is already in progress. Adding the new listener to it.");
            addRequestListener(listener, request);
        } else {
            FakturaLog.d(TAG, "Creating a new request and adding the listener to it.");
            // The receiver must be in the map before addRequestListener runs, because that method
            // looks the receiver up and silently drops the listener if none is found.
            final RequestReceiver receiver = new RequestReceiver(request);
            mRequestReceiverMap.put(request, receiver);
            addRequestListener(listener, request);
            // On a cache hit the receiver is fed the cached bundle directly as a success, which
            // also removes it from the map again and dispatches to the listener just added, so no
            // service is started.
            if (request.isCacheEnabled()) {
                Bundle cache = checkRequestInCache(request);
                if (cache != null) {
                    receiver.onReceiveResult(RequestManager.SUCCESS_CODE, cache);
                    return;
                }
            }
            // The receiver travels inside the intent because ResultReceiver is Parcelable; the
            // service side sends its results through it.
            Intent intent = new Intent(context, RequestService.class);
            intent.putExtra(RequestService.INTENT_EXTRA_RECEIVER, receiver);
            intent.putExtra(RequestService.INTENT_EXTRA_REQUEST, request);
            context.startService(intent);
            // Only runs when a service call is actually started, not for cache hits or joined
            // requests.
            AbstractSession.updateLastUpdateSessionTime();
        }
    }

    /**
     * Adds request listener. It is optional to use. Can be useful to continue receiving progress events.
     *
     * @param requestListener listener to add
     * @param request         request to add listener to
     */
    public final void addRequestListener(RequestListener requestListener, Request request) {
        // A null listener is ignored before the request check, so addRequestListener(null, null)
        // does not throw.
        if (requestListener == null) {
            return;
        }
        if (request == null) throw new IllegalArgumentException("Request cannot be null.");
        RequestReceiver receiver = mRequestReceiverMap.get(request);
        if (receiver == null) {
            FakturaLog.w(TAG, "You tried to add a listener to a non-existing request.");
            return;
        }
        receiver.addListenerHolder(new ListenerHolder(requestListener));
    }

    /**
     * Removes request listener. Must call this if you don't want to receive progress events anymore.
     *
     * @param requestListener listener to remove
     */
    public final void removeRequestListener(RequestListener requestListener) {
        removeRequestListener(requestListener, null);
    }

    /**
     * Removes request listener. Must call this if you don't want to receive progress events anymore.
     *
     * @param requestListener listener to remove
     * @param request         optional parameter to remove listener in only one request, not in all existing
     */
    public final void removeRequestListener(RequestListener requestListener, Request request) {
        if (requestListener == null) {
            return;
        }
        // A fresh holder can be used for removal because ListenerHolder equality compares only the
        // stored hash, which is derived from the listener's own hashCode.
        ListenerHolder listenerHolder = new ListenerHolder(requestListener);
        if (request != null) {
            RequestReceiver receiver = mRequestReceiverMap.get(request);
            if (receiver != null) {
                receiver.removeListenerHolder(listenerHolder);
            }
        } else {//удаляем пока не в одном запросе не останется такого слушателя
            // With no request given, the listener is removed from every in-progress receiver.
            for (RequestReceiver requestReceiver : mRequestReceiverMap.values()) {
                requestReceiver.removeListenerHolder(listenerHolder);
            }
        }
    }

    /**
     * Checks whether request is in the map
     *
     * @param request
     * @return true if request is in progress
     */
    public final boolean isRequestInProgress(Request request) {
        return mRequestReceiverMap.containsKey(request);
    }

    /**
     * Linear scan over the in-progress requests; returns the first match found, or null when no
     * running request has that id.
     */
    public final Request getRequestInProgressById(int reqId) {
        for (Request request : mRequestReceiverMap.keySet()) {
            if (reqId == request.getReqId()) return request;
        }
        return null;
    }

    /**
     * If nothing is cached for the request, the cache returns null and processData reports "No
     * data returned" to the listener.
     */
    public final void callListenerWithCachedData(RequestListener listener, Request request) {
        processData(listener, request, mMemoryCache.get(request));
    }

    /**
     * Callback selection uses the type stored in the bundle, not the receiver's result code.
     */
    protected final void processData(RequestListener listener, Request request, Bundle bundle) {
        if (request == null) return;
        if (listener == null) {
            FakturaLog.w(TAG, "listener == null, request =" + request.getUrl());
            return;
        }
        if (bundle != null) {
            // Bundle.getInt returns 0 when the key is absent, and 0 is SUCCESS_CODE, so a bundle
            // without a type is treated as a success.
            final int type = bundle.getInt(RECEIVER_EXTRA_RESULT_TYPE);
            final Exception error = (Exception) bundle.getSerializable(BUNDLE_EXTRA_ERROR);
            // Error types enter the switch only when the bundle carries an exception; a type of 1,
            // 2 or 3 with no exception falls through to the "No data returned" error below.
            if (type == SUCCESS_CODE || type == PROGRESS_CODE || error != null) {
                switch (type) {
                    case PROGRESS_CODE:
                        listener.onProgress(bundle.getDouble(RECEIVER_EXTRA_PROGRESS));
                        break;
                    case ERROR_TYPE_CONNECTION:
                        // Marks the request itself so code holding it can tell it ended with an
                        // error.
                        request.setReturnWithError(true);
                        listener.onRequestConnectionError(request, getMessage(error, listener));
                        break;
                    case ERROR_TYPE_DATA:
                        request.setReturnWithError(true);
                        listener.onRequestConnectionError(request, getMessage(error, listener));
                        break;
                    case ERROR_TYPE_CUSTOM:
                        listener.onRequestCustomError(request, (CustomRequestException) error);
                        break;
                    case SUCCESS_CODE:
                    default:
                        // Hook for subclasses to store a successful bundle before the listener
                        // sees it.
                        checkCache(bundle);
                        listener.onRequestFinished(request, bundle);
                        break;
                }
                return;
            }
        }
        // Reached for a null bundle or for an error type whose exception is missing.
        listener.onRequestConnectionError(request, "No data returned");
    }

    /**
     * ResourcesException messages need the listener's Context, presumably to resolve string
     * resources; other exceptions use their plain message.
     */
    protected final String getMessage(Exception error, RequestListener listener) {
        return error instanceof ResourcesException ? ((ResourcesException) error).getMessage(listener.getContext()) : error.getMessage();
    }

    /**
     * Empty by default; subclasses can persist successful results here.
     */
    protected void checkCache(Bundle bundle) {
    }

    /**
     * Returning null here makes execute always start the service; subclasses can return a stored
     * bundle to answer from cache.
     */
    protected Bundle checkRequestInCache(Request request) {
        return null;
    }

    /**
     * One receiver per in-progress request; it keeps the set of listener holders and turns each
     * incoming result into listener callbacks.
     */
    protected final class RequestReceiver extends ResultReceiver {
        private final Set<ListenerHolder> mListenerHolderSet;
        private final Request mRequest;

        RequestReceiver(Request request) {
            // Results are posted to the main looper, so listener callbacks run on the UI thread.
            super(new Handler(Looper.getMainLooper()));
            mRequest = request;
            // Listeners can be added and removed while results arrive, so the set is synchronized
            // and also locked explicitly around each access.
            mListenerHolderSet = Collections.synchronizedSet(new HashSet<ListenerHolder>());
            // Starting a new request drops any cached result for an equal request, so
            // callListenerWithCachedData cannot return a stale bundle while it runs.
            mMemoryCache.remove(request);
        }

        void addListenerHolder(ListenerHolder holder) {
            synchronized (mListenerHolderSet) {
                mListenerHolderSet.add(holder);
            }
        }

        void removeListenerHolder(ListenerHolder holder) {
            synchronized (mListenerHolderSet) {
                mListenerHolderSet.remove(holder);
            }
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle data) {
            final boolean isProgress = resultCode == PROGRESS_CODE;
            if (!isProgress) {
                // The service may put an updated copy of the request in the bundle; its action
                // flags and parameters are copied onto the original request.
                Request request = data.getParcelable(NEW_REQUEST_TAG);
                // Removing on any final result lets a later equal request start a fresh service
                // call instead of joining this finished one.
                mRequestReceiverMap.remove(mRequest);
                if (request != null) {
                    mRequest.addActions(request.needAdditionalActions());
                    mRequest.setParametersFromNewRequest(request);
                }
                // The final bundle is cached under the original request, so a later
                // callListenerWithCachedData with an equal request can replay it.
                mMemoryCache.put(mRequest, data);
            }
            // Iterating a synchronized set requires holding its lock; this also keeps add and
            // remove from changing the set during dispatch.
            synchronized (mListenerHolderSet) {
                for (ListenerHolder listenerHolder : mListenerHolderSet) {
                    listenerHolder.onRequestFinished(!isProgress, mRequest, data);
                }
            }
        }
    }

    /**
     * Wraps a listener in a soft reference so a running request does not keep it alive; equality
     * is by a hash taken from the listener.
     */
    protected final class ListenerHolder {
        private final int mHashCode;
        private final Reference<RequestListener> mListenerRef;

        ListenerHolder(RequestListener listener) {
            mListenerRef = new SoftReference<>(listener);
            // The hash is stored once because the listener may be cleared from the soft reference
            // later; removal relies on this value staying fixed.
            mHashCode = listener.hashCode() + 31;
        }

        /**
         * removeRequest is true for final results, which takes the request out of the registry
         * before the callback runs.
         */
        void onRequestFinished(boolean removeRequest, Request request, Bundle data) {
            if (removeRequest) mRequestReceiverMap.remove(request);
            // If the listener has already been collected, get() yields null and processData only
            // logs a warning.
            processData(mListenerRef.get(), request, data);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ListenerHolder && mHashCode == ((ListenerHolder) obj).mHashCode;
        }

        @Override
        public int hashCode() {
            return mHashCode;
        }
    }

}
