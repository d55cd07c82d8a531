// Stand-in for Google Pay's TapAndPay API (play-services-tapandpay), which no registry here serves, with the Google Pay
// wallet on this device and the card network's token service behind it: TAP_AND_PAY_API is a Play services API whose
// client connects at once; the device has an active wallet (its id and a stable hardware id); pushTokenize reads the
// issuer's opaque payment card (the OPC: base64 of its JSON, as the bank's server builds it for this wallet and
// device), holds the token it names (active), tells the data-changed listeners and completes the activity's result
// (RESULT_OK, or RESULT_CANCELED for an OPC not made for this card, wallet and device); getTokenStatus answers for the
// tokens held.
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TapAndPay {
    public static final int TOKEN_STATE_UNTOKENIZED = 1;
    public static final int TOKEN_STATE_ACTIVE = 5;
    public static final int TAP_AND_PAY_NO_ACTIVE_WALLET = 15002;
    public static final int TAP_AND_PAY_TOKEN_NOT_FOUND = 15003;

    private static final Api.ClientKey<TapAndPayClient> CLIENT_KEY = new Api.ClientKey<>();
    public static final Api<Api.ApiOptions.NoOptions> TAP_AND_PAY_API = new Api<>("TapAndPay.TAP_AND_PAY_API", new Api.AbstractClientBuilder<TapAndPayClient, Api.ApiOptions.NoOptions>() {
        @Override
        public TapAndPayClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                           GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
            return new TapAndPayClient(looper, callbacks);
        }
    }, CLIENT_KEY);
    public static final TapAndPay TapAndPay_2 = new TapAndPay();

    /** The device's wallet: its id, the device's stable hardware id, the tokens added (by token reference id). */
    private final String activeWalletId = randomId();
    private final String stableHardwareId = randomId();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<DataChangedListener> listeners = new ArrayList<>();

    public interface DataChangedListener {
        void onDataChanged();
    }

    public interface PendingResult<R> {
        R await();
    }

    public static class GetTokenStatusResult {
        private final Status status;
        private final TokenStatus tokenStatus;

        GetTokenStatusResult(Status status, TokenStatus tokenStatus) {
            this.status = status;
            this.tokenStatus = tokenStatus;
        }

        public Status getStatus() { return status; }
        public TokenStatus getTokenStatus() { return tokenStatus; }
    }

    public static class TokenStatus {
        private final int tokenState;

        TokenStatus(int tokenState) {
            this.tokenState = tokenState;
        }

        public int getTokenState() { return tokenState; }
    }

    public static class GetActiveWalletIdResult {
        private final String activeWalletId;

        GetActiveWalletIdResult(String activeWalletId) {
            this.activeWalletId = activeWalletId;
        }

        public Status getStatus() { return Status.RESULT_SUCCESS; }
        public String getActiveWalletId() { return activeWalletId; }
    }

    public static class GetStableHardwareIdResult {
        private final String stableHardwareId;

        GetStableHardwareIdResult(String stableHardwareId) {
            this.stableHardwareId = stableHardwareId;
        }

        public Status getStatus() { return Status.RESULT_SUCCESS; }
        public String getStableHardwareId() { return stableHardwareId; }
    }

    /** A card's token in the wallet. */
    private static final class Token {
        final int tokenServiceProvider;
        final String displayName;
        final String lastDigits;
        final int tokenState;

        Token(int tokenServiceProvider, String displayName, String lastDigits, int tokenState) {
            this.tokenServiceProvider = tokenServiceProvider;
            this.displayName = displayName;
            this.lastDigits = lastDigits;
            this.tokenState = tokenState;
        }
    }

    public synchronized void registerDataChangedListener(GoogleApiClient client, DataChangedListener listener) {
        listeners.add(listener);
    }

    public synchronized PendingResult<GetTokenStatusResult> getTokenStatus(GoogleApiClient client, int tsp, String token) {
        Token held = tokens.get(token);
        GetTokenStatusResult result = held == null || held.tokenServiceProvider != tsp
                ? new GetTokenStatusResult(new Status(TAP_AND_PAY_TOKEN_NOT_FOUND, "Token not found"), null)
                : new GetTokenStatusResult(Status.RESULT_SUCCESS, new TokenStatus(held.tokenState));
        return () -> result;
    }

    public PendingResult<GetActiveWalletIdResult> getActiveWalletId(GoogleApiClient client) {
        return () -> new GetActiveWalletIdResult(activeWalletId);
    }

    public PendingResult<GetStableHardwareIdResult> getStableHardwareId(GoogleApiClient client) {
        return () -> new GetStableHardwareIdResult(stableHardwareId);
    }

    /** The wallet is there already: the activity's result is RESULT_OK. */
    public void createWallet(GoogleApiClient client, Activity activity, int requestCode) {
        deliverResult(activity, requestCode, Activity.RESULT_OK);
    }

    /**
     * Google Pay's push provisioning: the issuer's OPC for this wallet and device and the card of the request's last
     * digits adds the token it names, active; the activity gets RESULT_OK, else RESULT_CANCELED.
     */
    public void pushTokenize(GoogleApiClient client, Activity activity, PushTokenizeRequest request, int requestCode) {
        int result = Activity.RESULT_CANCELED;
        try {
            JSONObject card = new JSONObject(new String(Base64.decode(request.getOpaquePaymentCard(), Base64.URL_SAFE), StandardCharsets.UTF_8));
            if (activeWalletId.equals(card.optString("walletAccountId")) && stableHardwareId.equals(card.optString("deviceId"))
                    && card.optString("lastDigits").equals(request.getLastDigits()) && !card.optString("tokenReferenceId").isEmpty()) {
                synchronized (this) {
                    tokens.put(card.getString("tokenReferenceId"), new Token(request.getTokenServiceProvider(),
                            request.getDisplayName(), request.getLastDigits(), TOKEN_STATE_ACTIVE));
                }
                result = Activity.RESULT_OK;
            }
        } catch (JSONException | IllegalArgumentException e) {
            result = Activity.RESULT_CANCELED; // not an OPC
        }
        if (result == Activity.RESULT_OK) {
            List<DataChangedListener> changed;
            synchronized (this) {
                changed = new ArrayList<>(listeners);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                for (DataChangedListener listener : changed) {
                    listener.onDataChanged();
                }
            });
        }
        deliverResult(activity, requestCode, result);
    }

    /** Google Pay's screen closing: the activity's onActivityResult gets the result, on the main thread. */
    private static void deliverResult(Activity activity, int requestCode, int resultCode) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resultCode, null);
            } catch (NoSuchMethodException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        });
    }

    private static String randomId() {
        byte[] bytes = new byte[18];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The Play services client of the API: Google Pay is on this device, so it connects at once. */
    static final class TapAndPayClient implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private boolean connected;

        TapAndPayClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            handler.post(() -> {
                connected = true;
                progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                callbacks.onConnected((Bundle) null);
            });
        }

        @Override
        public void disconnect() { connected = false; }
        @Override
        public boolean isConnected() { return connected; }
        @Override
        public boolean isConnecting() { return false; }
        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) { }
        @Override
        public boolean requiresSignIn() { return false; }
        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOut) { signOut.onSignOutComplete(); }
        @Override
        public boolean requiresAccount() { return false; }
        @Override
        public boolean requiresGooglePlayServices() { return false; }
        @Override
        public boolean providesSignIn() { return false; }
        @Override
        public Intent getSignInIntent() { return null; }
        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override
        public IBinder getServiceBrokerBinder() { return null; }
        @Override
        public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override
        public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override
        public int getMinApkVersion() { return 0; }
        @Override
        public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }
}
