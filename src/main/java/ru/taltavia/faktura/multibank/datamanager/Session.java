/*
 * Keeps the app's single session object on top of AbstractSession, backed by the keys preferences.
 * parse feeds server JSON (session id, instance id, timeout) into applyParameters. checkSession
 * and containsFragmentRequiredSession decide through the ResetHost and AvailableHost interfaces
 * whether a fragment needs a logout or a live session. expire reacts to a timeout by logging out
 * the foreground activity, or by setting the inherited expired flag when the app is in the
 * background.
 */
package ru.taltavia.faktura.multibank.datamanager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.api.fcm.FcmRegisterHelper;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.AbstractSession;
import ru.taltavia.faktura.utils.FakturaLog;

/**
 * Хелпер для работы с session ID.
 *
 */
public class Session extends AbstractSession {

    private boolean isMW;

    /**
     * The instance is created lazily on first call and stored in the inherited static field, which
     * is why a cast is needed.
     */
    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return (Session) instance;
    }

    private Session() {
        super(FakturaApp.getKeysPrefs());
    }

    public static String getInstanceId() {
        Session instance = getInstance();
        return instance.instanceId;
    }

    public boolean isMW() {
        return isMW;
    }

    public void setMW(boolean MW) {
        isMW = MW;
    }

    /**
     * Парсит id сессии, тайм-аут сессии и id приложения и применяет их.
     *
     * @param item json с id сессии, тайм-аутом сессии и id приложения
     */
    public static void parse(final JSONObject item) {
        // A null JSON object is ignored. The session and instance ids may come back null, while
        // timeout is read as a required int.
        if (item != null) {
            applyParameters(FakturaApp.getKeysPrefs(),
                    JsonParser.getNullableString(item, "sessionId"),
                    JsonParser.getNullableString(item, "instanceId"),
                    JsonParser.getNotNullableInt(item, "timeout"));
        }
    }

    /**
     * Завершает сессию, если фрагмент требует сброса сессии и пользователь залогинен
     */
    public static void checkSession(BaseActivity activity, Fragment fragment) {
        // A reset is requested only by fragments implementing ResetHost whose needReset returns
        // true, and only acts while someone is logged in.
        boolean reset = fragment instanceof ResetHost && ((ResetHost) fragment).needReset();

        if (reset && Session.logged()) {
            // Logs out with arguments (false, true), unlike the timeout path in expire, which
            // passes (true, false).
            activity.onLogout(false, true);
        }
    }

    public static boolean containsFragmentRequiredSession(BaseActivity activity){
        FragmentManager manager = activity.getSupportFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Null entries and fragments not added to the activity are skipped. The first
                // added AvailableHost that is not available without a session makes the result
                // true.
                if (fragment != null && fragment.isAdded()) {
                    if (fragment instanceof AvailableHost &&
                            !((AvailableHost) fragment).availableWithoutSession()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void expire() {
        FakturaApp app = FakturaApp.getInstance();
        if (app.getCallbacks().isApplicationInForeground()) {
            BaseActivity activity = app.getCurrentBaseActivity();
            // If the app is in the foreground but has no current BaseActivity, neither logout nor
            // the expired flag happens.
            if (activity != null) {
                activity.onLogout(true, false);
                FakturaLog.d("Session:", "expire in foreground");
            }
        } else {
            expired = true;
            FakturaLog.d("Session:", "expire in background");
        }
    }

    /**
     * Clears both the stored instance id and the push registration id, so both are dropped
     * together.
     */
    public static void clearInstanceId() {
        AbstractSession.clearInstanceId(FakturaApp.getKeysPrefs());
        FcmRegisterHelper.clearRegistrationId();
    }
}
