// Stand-in for Samsung Pay on this device (the JVM host has no Samsung Pay app for the served SDK to bind to): Samsung
// Pay is set up and ready; its wallet has a user id and the device an id of its own; getWalletInfo answers them. The
// wallet's cards are those ShadowSamsungPayCardManager added. Each test's application is a new device with an empty
// wallet. Answers come on the main thread, as the SDK's do.
package androidhost;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.card.Card;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

@Implements(SamsungPay.class)
public class ShadowSamsungPay {
    private static Object device;
    static String walletUserId;
    static String deviceId;
    static List<Card> cards;

    /** The wallet of this device (a new one for a new application). */
    static synchronized void wallet() {
        if (device != RuntimeEnvironment.getApplication()) {
            device = RuntimeEnvironment.getApplication();
            walletUserId = randomId();
            deviceId = randomId();
            cards = new ArrayList<>();
        }
    }

    @Implementation
    protected void getSamsungPayStatus(StatusListener listener) {
        wallet();
        onMainThread(() -> listener.onSuccess(SpaySdk.SPAY_READY, new Bundle()));
    }

    /** Samsung Pay is set up on this device already: there is nothing to activate. */
    @Implementation
    protected void activateSamsungPay() {
    }

    @Implementation
    protected void getWalletInfo(List<String> keys, StatusListener listener) {
        wallet();
        Bundle info = new Bundle();
        for (String key : keys) {
            if (SpaySdk.WALLET_USER_ID.equals(key)) info.putString(key, walletUserId);
            if (SpaySdk.DEVICE_ID.equals(key)) info.putString(key, deviceId);
        }
        onMainThread(() -> listener.onSuccess(SpaySdk.ERROR_NONE, info));
    }

    static void onMainThread(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static String randomId() {
        byte[] bytes = new byte[12];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
