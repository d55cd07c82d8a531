/*
 * Sets up push notifications: it checks that Google Play services can be used, fetches the
 * Firebase instance token, and keeps the registration id in the app's key preferences. register
 * blocks on the Firebase task through Tasks.await, so it has to run off the main thread, and it
 * turns any failure into a ConnectionException. The local-notification helpers resolve a string
 * resource and hand its text to MyFcmListenerService.
 */
package ru.taltavia.faktura.multibank.api.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.concurrent.ExecutionException;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.utils.FakturaLog;

public class FcmRegisterHelper {

    public static final String TEST_PUSH_ENABLED_KEY = "test_pek";

    private static final String TAG = FcmRegisterHelper.class.getSimpleName();

    private static final String REGULAR_REG_ID = "regular_reg_id";

    /**
     * Request code given to the Play services error dialog, so the activity's result callback can
     * recognize the resolution attempt.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Shows the fixed local notification only when a bank is selected and its settings allow
     * notification registration; a null context or null settings does nothing.
     */
    public static void sendLocalNotification(Context context) {
        BankSettings settings = BanksHelper.getSelectedBankSettings();
        if (context != null && settings != null && settings.mayRegisterForNotifications()) {
            String message = context.getString(R.string.local_notification_text);
            MyFcmListenerService.sendLocalNotification(context, message);
        }
    }

    public static void sendLocalNotification(Context context, int messageId) {
        if (context != null) {
            String message = context.getString(messageId);
            MyFcmListenerService.sendLocalNotification(context, message);
        }
    }

    /**
     * Interactive check for an activity: if the user can fix the problem, Google's resolution
     * dialog is shown. Any result other than success returns false, even when the dialog appears.
     */
    public static boolean checkPlayServices(Activity context) {
        if (context == null) {
            return false;
        }
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(resultCode)) {
                availability.getErrorDialog(context, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                FakturaLog.e(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Silent check that never shows a dialog, so it works with any Context rather than only an
     * Activity.
     */
    public static boolean pushEnabled(Context context) {
        return checkPlayServicesAvailable(context);
    }

    public static boolean checkPlayServicesAvailable(Context context) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * A null InstanceIdResult is never returned: it is recorded to Crashlytics and thrown as a
     * ConnectionException carrying the registration-error message.
     */
    @Nullable
    public static String register() throws ConnectionException {
        String token;
        try {
            InstanceIdResult result = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId());
            if (result == null ) {
                Exception e = new RuntimeException("Error DROID-10274 : result == null ...");
                FakturaApp.crashlytics.recordException(e);
                throw new ConnectionException(R.string.get_registration_id_error, null);
            }
            token = result.getToken();
        } catch (ExecutionException | InterruptedException e){
            FakturaApp.crashlytics.recordException(e);
            FakturaLog.e(TAG, "Error :" + e.getMessage());
            FakturaApp.crashlytics.recordException(e);
            throw new ConnectionException(R.string.get_registration_id_error, e);
        }

        FakturaLog.d(TAG, "Device registered, registration ID=" + token);

        return token;
    }

    /**
     * apply writes to disk asynchronously, but a following getRegistrationId already sees the new
     * value in memory.
     */
    public static void storeRegistrationId(String id) {
        SharedPreferences prefs = FakturaApp.getKeysPrefs();
        prefs.edit().putString(REGULAR_REG_ID, id).apply();
    }

    public static void clearRegistrationId() {
        SharedPreferences prefs = FakturaApp.getKeysPrefs();
        prefs.edit().remove(REGULAR_REG_ID).apply();
    }

    /**
     * Returns null when no id has been stored or after clearRegistrationId.
     */
    public static String getRegistrationId() {
        SharedPreferences prefs = FakturaApp.getKeysPrefs();
        return prefs.getString(REGULAR_REG_ID, null);
    }

}
