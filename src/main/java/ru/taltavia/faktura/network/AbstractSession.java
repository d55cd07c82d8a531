/*
 * Keeps one shared login session: the server's session id, its timeout in seconds and a persisted
 * instance id. Subclasses set the static instance and pass server replies to applyParameters().
 * The instance id is stored in SharedPreferences through KeyStoreClient, and kept as plain text if
 * encryption fails. Each refresh through updateLastUpdateSessionTime() moves a millisecond
 * deadline forward and re-posts a delayed handler message that calls the subclass's expire().
 * expired() also compares that deadline with the clock whenever it is asked.
 */
package ru.taltavia.faktura.network;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.security.KeyStoreClient;

public abstract class AbstractSession {
    /**Interface realized in the controller where the Session is used.*/
    public interface ResetHost {
        boolean needReset();
    }

    public interface AvailableHost {
        /**
         * Method what determine that host layer is available when user didn't logged on
         * */
        boolean availableWithoutSession();
    }
    private static final String INSTANCE_ID_PREFS = "app_preference";
    private static final int MIN_SESSION_TIME_IN_SECONDS = 60;

    /**
     * The shared session; most static methods do nothing or return a default while it is null.
     */
    protected static AbstractSession instance;

    /**
     * Once set, this flag stays true until resetSession() clears it; applyParameters() does not
     * reset it.
     */
    protected boolean expired;

    private String sessionId;
    private int timeout;
    /**
     * Deadline on the SystemClock.elapsedRealtime() clock, in milliseconds; 0 means no deadline
     * has been set yet.
     */
    private long expirationTime;
    protected String instanceId;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the session.
     */
    private Handler handler = new ExpiryHandler();

    protected AbstractSession(SharedPreferences preferences) {
        String encryptedId = preferences.getString(INSTANCE_ID_PREFS, null);
        try {
            instanceId = KeyStoreClient.decrypt(encryptedId);
        } catch (DataException e) {
            // Falls back to the stored value as is, which also reads an id that applyParameters()
            // saved unencrypted.
            instanceId = encryptedId;
        }
    }

    protected static void applyParameters(SharedPreferences preferences, String sessionId,
                                          String instanceId, int timeout) {
        if (instance == null) { return; }
        instance.sessionId = sessionId;
        instance.timeout = timeout;
        // Restarts the deadline and the expiry timer from the new timeout before the instance id
        // is handled.
        AbstractSession.updateLastUpdateSessionTime();
        // An empty instance id keeps both the in-memory id and the stored preference unchanged.
        if (TextUtils.isEmpty(instanceId)) {
            return;
        }
        instance.instanceId = instanceId;
        try {
            instanceId = KeyStoreClient.encrypt(instanceId);
        } catch (DataException e) {
            // keep it unencrypted
        }
        preferences.edit().putString(INSTANCE_ID_PREFS, instanceId).apply();
    }

    protected static void clearInstanceId(SharedPreferences preferences) {
        preferences.edit().remove(INSTANCE_ID_PREFS).apply();
        if (instance != null) {
            instance.instanceId = null;
        }
    }

    /**
     * Called every time the session times out
     */
    protected abstract void expire();

    /**
     * Determines if a session has been logged
     *
     * @return true if a session has been logged
     */
    public static boolean logged() {
        return instance != null && !TextUtils.isEmpty(instance.sessionId);
    }

    /**
     * Determines if the session has expired
     *
     * @return true if the session has expired
     */
    public static boolean expired() {
        if(instance == null) return false;
        // The expiry is checked lazily: with a deadline of 5000 ms and a clock at 5001 ms, the
        // flag is set even if the handler message never fired.
        if(instance.expirationTime > 0
                && SystemClock.elapsedRealtime() > instance.expirationTime) {
            instance.expired = true;
        }
        // A flagged session with no id, such as one after resetSession(), still reports false.
        return !TextUtils.isEmpty(instance.sessionId) && instance.expired;
    }

    /**
     * Returns the identifier of the current session
     *
     * @return Session ID
     */
    public static String getSessionId() {
        return instance == null ? null : instance.sessionId;
    }

    public static void resetSession() {
        if(instance == null) return;
        instance.sessionId = null;
        instance.timeout = 0;
        AbstractSession.updateLastUpdateSessionTime();
        instance.expired = false;
    }

    public static void updateLastUpdateSessionTime() {
        if(instance == null) return;

        // Timeout 300 gives a deadline of now + 300000 ms; timeout 0 leaves the old deadline as it
        // was.
        if (instance.timeout > 0) {
            instance.expirationTime = SystemClock.elapsedRealtime()
                    + (AbstractSession.instance.timeout * 1000);
        }
        // Clears any pending expiry so that each refresh keeps at most one timer queued.
        instance.handler.removeMessages(ExpiryHandler.MESSAGE_CODE);

        // A timeout of 60 s or less posts no timer, so expiry is then detected only by expired().
        if (instance.timeout > MIN_SESSION_TIME_IN_SECONDS) {
            instance.handler
                    .sendEmptyMessageDelayed(ExpiryHandler.MESSAGE_CODE,
                            instance.timeout * 1000);
        }
    }

    private static class ExpiryHandler extends Handler {
        static final int MESSAGE_CODE = 1;

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MESSAGE_CODE:
                    // Kill the session
                    if (instance != null) {
                        instance.expire();
                    }
                    break;
            }
        }
    }
}
