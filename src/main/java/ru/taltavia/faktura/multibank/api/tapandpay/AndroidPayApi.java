/*
 * Static wrapper over the TapAndPay API through a single shared GoogleApiClient. init must run
 * before anything else. It builds and connects the client once, and only when a wallet provider
 * string is configured, then registers a data-change listener that broadcasts CHANGE_CALLBACK
 * locally. The status methods map each card to an int state: sentinel values mark an unconnected
 * client or an ineligible card, and 1 means the card can be tokenized. The service queries block
 * on await(). pushTokenizeRequest and wallet creation start activities whose results must be
 * forwarded to onActivityResult.
 */
package ru.taltavia.faktura.multibank.api.tapandpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.BannerContainer;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.CardType;
import ru.taltavia.faktura.multibank.ui.FragmentHelper;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * Простой класс - обертка над Android Pay API
 */
public class AndroidPayApi {
    public static final String CHANGE_CALLBACK = "tpchcal";
    /**
     * Read from resources when the class loads, so the application context must already exist at
     * first use.
     */
    public static final String CLIENT_APP_ID = FakturaApp.getAppContext().getString(R.string.wallet_client_app_id);
    public static final String WALLET_PROVIDER = FakturaApp.getAppContext().getString(R.string.wallet_android_provider);

    /**
     * Preference flag: the default 0 means the promo may show, and closePromo writes -1 to hide it
     * for good.
     */
    private static final String PROMO_VISIBLE = "android_promo_visible";
    /**
     * TOKEN_STATE_ERROR equals Integer.MIN_VALUE and marks a failed or impossible status query.
     * TOKEN_STATE_UNAVAILABLE equals Integer.MAX_VALUE and marks a card that cannot be added.
     * isTokenized counts both of them, and 1, as not tokenized.
     */
    private static final int TOKEN_STATE_ERROR = 0x80000000;
    public static final int TOKEN_STATE_UNAVAILABLE = 0x7FFFFFFF;
    /**
     * Only these two request codes are claimed by onActivityResult; any other code is left to the
     * caller.
     */
    private static final int REQUEST_PUSH_TOKENIZE = 1278;
    private static final int REQUEST_CREATE_WALLET = 8654;

    /**
     * TSP Программы провайдеры
     */
    private static final int TSP_MASTERCARD = 3; //Mastercard provider id
    private static final int TSP_VISA = 4;       //VISA provider id

    /**
     * Null until init succeeds. isPromoVisible and needRequestStatus check it for null and for
     * connection before use.
     */
    private static GoogleApiClient googleApiClient;


    public static synchronized void init(final FragmentActivity activity) {
        // The null check makes repeated init calls do nothing. An empty provider string leaves the
        // client null, so the status methods report TOKEN_STATE_ERROR.
        if (googleApiClient == null && !TextUtils.isEmpty(WALLET_PROVIDER)) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity)
                    .addApi(TapAndPay.TAP_AND_PAY_API);
            googleApiClient = builder.build();
            FakturaApp.crashlytics.log("AndroidPayApi:init, googleApiClient = " + googleApiClient);
            googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    FakturaApp.crashlytics.log("AndroidPayApi:init:onConnected");
                    // Registered only after connecting. Every wallet data change is sent as a
                    // CHANGE_CALLBACK broadcast with no extras.
                    TapAndPay.TapAndPay_2.registerDataChangedListener(googleApiClient,
                            () -> LocalBroadcastManager.getInstance(FakturaApp.getAppContext())
                                    .sendBroadcast(new Intent(CHANGE_CALLBACK)));
                }

                @Override
                public void onConnectionSuspended(int cause) {
                }
            });
            googleApiClient.connect();
        }
    }


    /**
     * Shown only while the flag is untouched and the client is connected.
     */
    public static boolean isPromoVisible() {
        return FakturaApp.getPrefs().getInt(PROMO_VISIBLE, 0) == 0 &&
            googleApiClient != null &&
            googleApiClient.isConnected();
    }

    public static void closePromo() {
        FakturaApp.getPrefs().edit().putInt(PROMO_VISIBLE, -1).apply();
    }

    public interface Host {
         void provisionCardToAndroid();
         void provisionToAndroidSuccess();
    }

    /**
     * True for every status except 1 and TOKEN_STATE_UNAVAILABLE.
     */
    public static boolean isTokenizedOrError(int status) {
        return isTokenized(status) || status == TOKEN_STATE_ERROR;
    }

    // 1 - карта ещё не токенизирована
    public static boolean canTokenize(int status) {
        return status == 1;
    }

    public static boolean isTokenized(int status) {
        return status != 1 && status != TOKEN_STATE_ERROR
                && status != TOKEN_STATE_UNAVAILABLE;
    }

    /**
     * Проверяет нужно ли запрашивать статус токенизации в Google
     * @return статус токенизации, если запрос к Google не нужен
     */
    public static Integer needRequestStatus(Card card) {
        // Order of checks: an unconnected client gives TOKEN_STATE_ERROR even for an ineligible
        // card; an ineligible card gives TOKEN_STATE_UNAVAILABLE; a null token list gives 1; null
        // tells the caller a service query is needed.
        if (googleApiClient == null || !googleApiClient.isConnected())
            return TOKEN_STATE_ERROR;
        if (!card.isCanAddToAndroidPay())
            return TOKEN_STATE_UNAVAILABLE;
        if (card.getAndroidPayTokens() == null)
            return 1;
        return null;
    }

    /**
     * Запрос статуса токенизации
     * @return статус первого токенизированного токена, либо 1 если карту можно токенизировать
     */
    public static int requestTokenStatus(Card card) {
        // Example: with tokens [a, b], if a returns TOKEN_STATE_ERROR and b returns 3, the result
        // is 3. If no token is tokenized, including an empty list, the card is reported as
        // tokenizable (1).
        List<String> tokens = card.getAndroidPayTokens();
        if (tokens == null)
            return 1;

        int tsp = getTsp(card);
        for (String token : tokens) {
            int status = requestTokenStatus(tsp, token);
            if (isTokenized(status)) //проверяем все токены, отдаем статус первого токенизированого
                return status;

            FakturaApp.crashlytics.log("DROID-10107, AndroidPayApi:106, status = " + status);
        }
        FakturaApp.crashlytics.log("DROID-10107, AndroidPayApi:108, allTokensBad!!!!");
        return 1;
    }

    private static int requestTokenStatus(int tsp, String token) {
        // Blocks the calling thread until the service answers. A result with no status or a failed
        // status becomes TOKEN_STATE_ERROR.
        TapAndPay.GetTokenStatusResult result = TapAndPay.TapAndPay_2.getTokenStatus(googleApiClient, tsp, token)
                .await();
        if (result.getStatus()!= null && result.getStatus().isSuccess()) {
            return result.getTokenStatus().getTokenState();
        }
        return TOKEN_STATE_ERROR;
    }

    /**
     * Возвращает статус токенизации для карты, при необходимости делает запрос в Google
     */
    public static int getFullTokenStatus(Card card) {
        // Uses the precheck value when there is one, and only otherwise queries each token.
        Integer status = AndroidPayApi.needRequestStatus(card);
        if (status == null)
            status = AndroidPayApi.requestTokenStatus(card);
        return status;
    }

    /**
     * Returns the service's wallet id on success. For status 15002 with a current activity, it
     * starts wallet creation and returns the caller's activeWalletId unchanged; the outcome
     * arrives in onActivityResult under REQUEST_CREATE_WALLET. Every other case returns null.
     */
    public static String getActiveWalletId(String activeWalletId) {
        FakturaApp.crashlytics.log("AndroidPayApi:getActiveWalletId, googleApiClient = " + googleApiClient);
        TapAndPay.GetActiveWalletIdResult result = TapAndPay.TapAndPay_2.getActiveWalletId(googleApiClient)
                .await();
        FakturaApp.crashlytics.log("AndroidPayApi:getActiveWalletId, result = " + result);
        if (result.getStatus() != null) {
            if (result.getStatus().isSuccess())
                return result.getActiveWalletId();
            else if (result.getStatus().getStatusCode() == 15002) { // нет активного кошелька
                FakturaApp.crashlytics.log("AndroidPayApi:getActiveWalletId, result = " + result.getStatus().getStatusMessage()
                        + ", statusCode = " + result.getStatus().getStatusCode());
                BaseActivity activity = FakturaApp.getInstance().getCurrentBaseActivity();
                if (activity != null) {
                    TapAndPay.TapAndPay_2.createWallet(googleApiClient, activity, REQUEST_CREATE_WALLET);
                    return activeWalletId;
                }
            }
        }
        FakturaApp.crashlytics.log("AndroidPayApi:getActiveWalletId, result = null");
        return null;
    }

    /**
     * Blocks for the service answer. Returns null on failure or when the result has no status.
     */
    public static String getStableHardwareId() {
        TapAndPay.GetStableHardwareIdResult result = TapAndPay.TapAndPay_2.getStableHardwareId(googleApiClient)
                .await();
        if (result.getStatus() != null) {
            FakturaApp.crashlytics.log("AndroidPayApi:getStableHardwareId, result = " + result.getStatus().getStatusMessage()
                    + ", statusCode = " + result.getStatus().getStatusCode());
            if (result.getStatus().isSuccess()) {
                return result.getStableHardwareId();
            }
        }
        return null;
    }

    /**
     * Starts tokenization only when the opaque card bytes are non-empty and an activity is
     * current. False means nothing was launched. The address may be null when the server sent
     * none.
     */
    public static boolean pushTokenizeRequest(String name, String lastDigits, int network,
                                              int tsp, CardTokenizationData data) {
        byte[] opc = data.getOpaquePaymentData();
        if (opc != null && opc.length != 0){
            FakturaApp.crashlytics.log("AndroidPayApi:pushTokenizeRequest, opc not empty");
        }

        BaseActivity baseActivity = FakturaApp.getInstance().getCurrentBaseActivity();
        if (baseActivity != null)
            FakturaApp.crashlytics.log("AndroidPayApi:pushTokenizeRequest, activity != null");
        if (opc != null && opc.length != 0 && baseActivity != null) {
            PushTokenizeRequest request = new PushTokenizeRequest.Builder()
                    .setOpaquePaymentCard(opc)
                    .setNetwork(network)
                    .setTokenServiceProvider(tsp)
                    .setDisplayName(name)
                    .setLastDigits(lastDigits)
                    .setUserAddress(data.getAddress())
                    .build();
            FakturaApp.crashlytics.log("AndroidPayApi:pushTokenizeRequest, request build");
            // The result arrives in the activity's onActivityResult under REQUEST_PUSH_TOKENIZE.
            TapAndPay.TapAndPay_2.pushTokenize(googleApiClient, baseActivity, request, REQUEST_PUSH_TOKENIZE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Card types other than the two listed map to 0.
     */
    public static int getCardNetwork(Card card) {
        int network;
        if (card.getType() == CardType.MASTERCARD)
            network = 3;
        else if (card.getType() == CardType.VISA)
            network = 4;
        else
            network = 0;
        return network;
    }

    /**
     * Uses the same card-type split as getCardNetwork; other types give 0, which
     * requestTokenStatus still passes to the service.
     */
    public static int getTsp(Card card) {
        int tsp;
        if (card.getType() == CardType.MASTERCARD)
            tsp = TSP_MASTERCARD;
        else if (card.getType() == CardType.VISA)
            tsp = TSP_VISA;
        else
            tsp = 0;
        return tsp;
    }

    /**
     * Returns true when the request code belongs to this class, so the caller can stop
     * dispatching. On RESULT_OK for tokenization, it hides the banner, shows a toast and tells the
     * host it succeeded. On RESULT_OK for wallet creation, it asks the host to provision the card
     * again. RESULT_CANCELED is ignored, and any other result shows an error dialog. The host may
     * be null.
     */
    public static boolean onActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        FakturaApp.crashlytics.log("requestCode = " + requestCode + "resultCode" + resultCode);
        if (requestCode != REQUEST_PUSH_TOKENIZE && requestCode != REQUEST_CREATE_WALLET)
            return false;

        if (resultCode == Activity.RESULT_OK) {
            Host host = FragmentHelper.getProvisionHostToAndroid(activity);
            if (requestCode == REQUEST_PUSH_TOKENIZE) {
                LocalBroadcastManager.getInstance(activity).sendBroadcast(BannerContainer.hideAndroidBannerIntent());
                UiUtils.showCenterToast(activity, R.string.add_to_android_pay_success);
                FakturaApp.crashlytics.log("AndroidPayApi:onActivityResult REQUEST_PUSH_TOKENIZE");
                if (host != null) {
                    host.provisionToAndroidSuccess();
                }
            } else if (host != null)
                host.provisionCardToAndroid();
            FakturaApp.crashlytics.recordException(new RuntimeException("AndroidPayApi:onActivityResult " + requestCode + " " + resultCode));
        } else if (resultCode != Activity.RESULT_CANCELED) {
            FakturaApp.crashlytics.recordException(new RuntimeException("AndroidPayApi:onActivityResult " + requestCode + " " + resultCode));
            SimpleDialogFragment.createBuilder(activity).setMessage(R.string.add_to_android_pay_error).show();
        }
        return true;
    }
}
