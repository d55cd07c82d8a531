// Stand-in for Google Pay's TapAndPay API (play-services-tapandpay), which no registry here serves and this
// machine could not reach: every call answers that Tap and Pay is not available (no wallet, no token).
package com.google.android.gms.tapandpay;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;

public final class TapAndPay {
    /** Not available here: AndroidPayApi adds it only when a wallet provider is configured. */
    public static final Api<Api.ApiOptions.NoOptions> TAP_AND_PAY_API = null;
    public static final TapAndPay TapAndPay_2 = new TapAndPay();

    private static final int TAP_AND_PAY_UNAVAILABLE = 15009;
    private static final Status UNAVAILABLE = new Status(TAP_AND_PAY_UNAVAILABLE, "Tap and Pay is not available");

    public interface DataChangedListener {
        void onDataChanged();
    }

    public interface PendingResult<R> {
        R await();
    }

    public static class GetTokenStatusResult {
        public Status getStatus() { return UNAVAILABLE; }
        public TokenStatus getTokenStatus() { return null; }
    }

    public static class TokenStatus {
        public int getTokenState() { return 0; }
    }

    public static class GetActiveWalletIdResult {
        public Status getStatus() { return UNAVAILABLE; }
        public String getActiveWalletId() { return null; }
    }

    public static class GetStableHardwareIdResult {
        public Status getStatus() { return UNAVAILABLE; }
        public String getStableHardwareId() { return null; }
    }

    public void registerDataChangedListener(GoogleApiClient client, DataChangedListener listener) {
    }

    public PendingResult<GetTokenStatusResult> getTokenStatus(GoogleApiClient client, int tsp, String token) {
        return GetTokenStatusResult::new;
    }

    public PendingResult<GetActiveWalletIdResult> getActiveWalletId(GoogleApiClient client) {
        return GetActiveWalletIdResult::new;
    }

    public PendingResult<GetStableHardwareIdResult> getStableHardwareId(GoogleApiClient client) {
        return GetStableHardwareIdResult::new;
    }

    public void createWallet(GoogleApiClient client, Activity activity, int requestCode) {
    }

    public void pushTokenize(GoogleApiClient client, Activity activity, PushTokenizeRequest request, int requestCode) {
    }
}
