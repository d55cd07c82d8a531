/*
 * Tracks whether Samsung Pay is usable on the device and which cards the wallet already holds, and
 * runs the flow that adds one of the app's cards to it. All state is static and shared: init fills
 * status from a saved Bundle or from an asynchronous SDK status query, and when the status is
 * ready, updateCardsStatus fills fPans with the last four digits of each non-expired wallet card.
 * The query methods compare a Card's last four digits against fPans. doWalletInfo fetches wallet
 * and device ids and hands them to the Host, while addCard sends a provisioning payload and, on
 * success, records the new digits and notifies the Host.
 */
package ru.taltavia.faktura.multibank.api.tapandpay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardInfo;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardListener;
import com.samsung.android.sdk.samsungpay.v2.card.CardManager;
import com.samsung.android.sdk.samsungpay.v2.card.GetCardListener;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.BannerContainer;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.CardType;
import ru.taltavia.faktura.multibank.ui.FragmentHelper;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class SamsungPayApi {

    /**
     * Preference key; 0 (the default) means the promo may show, and closePromo stores -1 to hide
     * it for good.
     */
    private static final String PROMO_VISIBLE = "samsung_promo_visible";
    private static final String SPAY_STATUS = "samsung_status";
    /**
     * Sentinel status stored while the activation screen is open; it can't clash with an SDK
     * status, and needRequestStatus uses it to ask for a fresh query.
     */
    private static final int ACTIVATE_WAS_STARTED = Integer.MIN_VALUE;

    public interface Host {
        ViewStateInterface getViewState();

        void provisionCardToSamsung(String walletUserId, String deviceId);

        void provisionToSamsungSuccess();

        void updateSamsungPayIcons();
    }

    /**
     * Last four digits of each non-expired card in the Samsung wallet; null until a card list has
     * been fetched, restored or a card added.
     */
    private static ArrayList<String> fPans;
    /**
     * Last known Samsung Pay status; null means unknown, and every check treats null as not
     * usable.
     */
    private static Integer status;

    /**
     * Read from resources when the class loads; init skips the SDK query entirely when this is
     * empty.
     */
    public static final String WALLET_PROVIDER = FakturaApp.getAppContext().getString(R.string.wallet_samsung_provider);
    private static final String SERVICE_ID = FakturaApp.getAppContext().getString(R.string.wallet_samsung_service_id);
    private static final String ISSUER = FakturaApp.getAppContext().getString(R.string.wallet_samsung_issuer);

    /**
     * Saved state wins, so recreating the activity restores the old status and card digits without
     * another SDK round trip. Otherwise the status stays null until the asynchronous callback
     * below sets it.
     */
    public static synchronized void init(final FragmentActivity activity, Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(SPAY_STATUS)) {
            status = savedInstanceState.getInt(SPAY_STATUS);
        } else {
            status = null;
        }
        // Only reached with a non-null Bundle, because status is non-null only when the Bundle
        // held SPAY_STATUS.
        if (status != null) {
            fPans = savedInstanceState.getStringArrayList("samsung_fpans");
        } else {
            if (!TextUtils.isEmpty(WALLET_PROVIDER)) {
                Context applicationContext = activity.getApplicationContext();
                SamsungPay mSamsungPay = new SamsungPay(applicationContext, getPartnerInfo());
                mSamsungPay.getSamsungPayStatus(new StatusListener() {
                    @Override
                    public void onSuccess(int status, Bundle bundle) {
                        // "not ready" status carries the actual reason in the bundle
                        if (status == 1) {
                            status = bundle.getInt("errorReason");
                        }
                        // The callback parameter shadows the static field, so the possibly
                        // replaced value is written through the class name.
                        SamsungPayApi.status = status;

                        // The card list is fetched only when ready; any other status leaves fPans
                        // as it was.
                        if (status == SpaySdk.SPAY_READY) {
                            updateCardsStatus(activity);
                        }

                    }

                    @Override
                    public void onFail(int status, Bundle bundle) {
                        SamsungPayApi.status = status;
                    }
                });
            }
        }
    }

    public static boolean isPromoVisible() {
        SharedPreferences prefs = FakturaApp.getPrefs();
        // E.g. pref 0 with status SPAY_READY gives true; once closePromo has stored -1, it is
        // false whatever the status.
        return prefs.getInt(PROMO_VISIBLE, 0) == 0
                && status != null && (status == SpaySdk.SPAY_READY || status == -356);
    }

    public static void closePromo() {
        FakturaApp.getPrefs().edit().putInt(PROMO_VISIBLE, -1).apply();
    }

    /**
     * A card counts even when not yet in the wallet if status is -356, provided the card itself
     * may be added.
     */
    public static boolean canTokenizeOrActivate(Card card) {
        if (canTokenize(card)) return true;
        return status != null && status == -356 && card.isCanAddToAndroidPay();
    }

    public static boolean canTokenize(Card card) {
        // Needs a ready status and a fetched list; e.g. card digits "1234" with fPans ["5678"]
        // gives true, while fPans ["1234"] gives false.
        return status != null && status == SpaySdk.SPAY_READY && card.isCanAddToAndroidPay() && fPans != null && !TextUtils.isEmpty(card.getLast4Pan()) && !fPans.contains(card.getLast4Pan());
    }

    public static boolean isTokenized(Card card) {
        return status != null && status == SpaySdk.SPAY_READY && card.isCanAddToAndroidPay() && fPans != null && !TextUtils.isEmpty(card.getLast4Pan()) && fPans.contains(card.getLast4Pan());
    }

    public static boolean isTokenizedOrError(Card card) {
        return isError() || isTokenized(card);
    }

    /**
     * True until the status is ready and the card list has been fetched, so isTokenizedOrError
     * also holds during the startup query.
     */
    public static boolean isError() {
        return (status == null || status != SpaySdk.SPAY_READY || fPans == null);
    }

    public static boolean needRequestStatus() {
        return status != null && status == ACTIVATE_WAS_STARTED;
    }

    /**
     * The sentinel is set before the SDK call so that, on return, needRequestStatus reports that
     * the status must be asked for again.
     */
    public static void activateSamsungPay(Context context) {
        status = ACTIVATE_WAS_STARTED;
        SamsungPay mSamsungPay = new SamsungPay(context.getApplicationContext(), getPartnerInfo());
        mSamsungPay.activateSamsungPay();
    }

    public static void updateCardsStatus(final FragmentActivity activity) {
        // Does nothing unless the status is ready; callers can call it freely.
        if (status != null && status == SpaySdk.SPAY_READY) {
            Bundle extraData = new Bundle();
            extraData.putString("issuerName", ISSUER);

            CardManager cardManager = new CardManager(activity.getApplicationContext(), getPartnerInfo());
            cardManager.getAllCards(extraData, new GetCardListener() {
                @Override
                public void onSuccess(List<com.samsung.android.sdk.samsungpay.v2.card.Card> cards) {
                    // A null list is treated like an empty one, so fPans becomes an empty list and
                    // is not left null.
                    int size = cards == null ? 0 : cards.size();
                    fPans = new ArrayList<>(size);
                    if (size > 0) {
                        for (com.samsung.android.sdk.samsungpay.v2.card.Card card : cards) {
                            // Expired cards and cards with no info bundle are left out, so a card
                            // whose wallet copy expired can be offered for adding again.
                            if (!"EXPIRED".equals(card.getCardStatus())
                                    && card.getCardInfo() != null) {
                                fPans.add(card.getCardInfo().getString("last4Fpan"));
                            }
                        }
                    }
                    // The host is resolved after the async reply, so it is null if the activity no
                    // longer hosts one, and then only fPans changes.
                    Host host = FragmentHelper.getProvisionHostToSamsung(activity);
                    if (host != null) {
                        host.updateSamsungPayIcons();
                    }
                }

                @Override
                public void onFail(int i, Bundle bundle) {
                }
            });
        }
    }

    /**
     * Shows progress first; each path below hides it except a success with no host, where nothing
     * resolves the host to hide it.
     */
    public static void doWalletInfo(Context context) {
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add("walletUserId");
        arrayList.add("deviceId");

        updateHostViewState(true);
        SamsungPay mSamsungPay = new SamsungPay(context.getApplicationContext(), getPartnerInfo());
        mSamsungPay.getWalletInfo((arrayList), new StatusListener() {
            @Override
            public void onSuccess(int status, final Bundle walletBundle) {
                FragmentActivity currentActivity = FakturaApp.getInstance().getCurrentBaseActivity();
                Host host = FragmentHelper.getProvisionHostToSamsung(currentActivity);
                // A null bundle is routed to onFail so the user gets the same error toast.
                if (walletBundle == null) {
                    onFail(0, null);
                    return;
                }
                if (host != null) {
                    updateHostViewState(false);
                    host.provisionCardToSamsung(
                            walletBundle.getString("walletUserId"),
                            walletBundle.getString("deviceId")
                    );
                }
            }

            @Override
            public void onFail(int errorCode, Bundle bundle) {
                updateHostViewState(false);
                UiUtils.showToast(FakturaApp.getAppContext(), R.string.add_to_samsung_pay_error, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Returns silently when no activity is current; no progress is shown in that case.
     */
    public static void addCard(String cardType, String tokenizationProvider, final String fPan, final String opc) {
        FragmentActivity activity = FakturaApp.getInstance().getCurrentBaseActivity();
        if (activity == null) {
            return;
        }
        updateHostViewState(true);
        // The SDK calls run on the UI thread of the activity captured at call time.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle cardInfo = new Bundle();
                cardInfo.putString("provisionPayload", opc);
                final AddCardInfo addCardInfo = new AddCardInfo(cardType,
                        tokenizationProvider, cardInfo);
                CardManager cardManager = new CardManager(activity, getPartnerInfo());
                cardManager.addCard(addCardInfo, new AddCardListener() {
                    @Override
                    public void onSuccess(int status, com.samsung.android.sdk.samsungpay.v2.card.Card card) {
                        // A card may be added before any list was fetched, so the list is created
                        // here rather than assumed.
                        if (fPans == null) {
                            fPans = new ArrayList<String>(2);
                        }
                        fPans.add(fPan);
                        updateHostViewState(false);
                        Host host = FragmentHelper.getProvisionHostToSamsung(activity);
        				if (host != null) {
        					host.provisionToSamsungSuccess();
                        }
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(BannerContainer.hideSamsungBannerIntent());
                        UiUtils.showCenterToast(activity, R.string.add_to_samsung_pay_success);
                    }

                    @Override
                    public void onFail(int errorCode, Bundle bundle) {
                        updateHostViewState(false);
                        UiUtils.showToast(activity, R.string.add_to_samsung_pay_error, Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onProgress(int i, int i2, Bundle bundle) {

                    }
                });
            }
        });
    }

    /**
     * Built fresh for each SDK call from the resource-based service id and issuer name.
     */
    private static PartnerInfo getPartnerInfo() {
        Bundle stageBundle = new Bundle();
        stageBundle.putString("PartnerServiceType", SpaySdk.ServiceType.APP2APP.toString());
        stageBundle.putString("issuerName", ISSUER);
        return new PartnerInfo(SERVICE_ID, stageBundle);
    }

    public static String getCardTokenizationProvider(Card card) {
        // Only Mastercard and Visa map to SDK provider codes; any other type gives null.
        return card.getType() == CardType.MASTERCARD ? "MC" : (card.getType() == CardType.VISA ? "VI" : null);
    }

    /**
     * Writes nothing while the status is unknown, so init then runs a new SDK query.
     */
    public static void saveState(Bundle savedInstanceState) {
        if (status != null) {
            savedInstanceState.putInt(SPAY_STATUS, status);
            savedInstanceState.putStringArrayList("samsung_fpans", fPans);
        }
    }

    /**
     * Resolves the host from the current activity on each call, so it may reach a different host
     * than the one that began the operation.
     */
    public static void updateHostViewState(boolean busyOn) {
        FragmentActivity currentActivity = FakturaApp.getInstance().getCurrentBaseActivity();
        Host host = FragmentHelper.getProvisionHostToSamsung(currentActivity);
        if (host != null && host.getViewState() != null) {
            if (busyOn) {
                host.getViewState().progressShow();
            } else {
                host.getViewState().progressHide();
            }
        }
    }
}
