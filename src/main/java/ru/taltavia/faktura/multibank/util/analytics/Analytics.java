/*
 * Sends named analytics events to Firebase Analytics, once init has found a configured
 * FirebaseApp, and to AppMetrica when FakturaApp.isEnableAppMetrica is set; for AppMetrica the
 * parameter Bundle is turned into a JSON string. Most public helpers build a Bundle and end in
 * logEvent, while logEventWithInfo calls both sinks itself. State lives in static fields shared by
 * the whole process: the Firebase handle, the current category and screen, and the last screen
 * viewed. onScreenView records the category and, when the previous screen was the main screen,
 * emits a click event naming the new screen. saveState and restoreState carry the category and
 * screen through a Bundle.
 */
package ru.taltavia.faktura.multibank.util.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.metrica.YandexMetrica;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.util.FakturaApp;

/**
 * Every member is static, so the Firebase handle and screen tracking fields are one shared copy
 * for all callers.
 */
@SuppressWarnings("WeakerAccess")
public final class Analytics {

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({Category.UI_EVENTS, Category.DIALOG, Category.MAIN_SCREEN, Category.MENU, Category.PAYMENTS, Category.TRANSFERS, Category.REGISTRATION, Category.FREE_DOC})
    public @interface Category {
        String UI_EVENTS = "ui_events";
        String DIALOG = "dialog";
        String MAIN_SCREEN = "screen_home";
        String MENU = "menu";
        String PAYMENTS = "payments";
        String TRANSFERS = "transfers";
        String REGISTRATION = "registration";
        String FREE_DOC = "dsf";
    }

    /**
     * Action.CLICK also serves directly as an event name in transitionFromMainScreen.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({Action.CLICK, Action.VALIDATE, Action.ERROR, Action.FILTER, Action.HINT})
    public @interface Action {
        String CLICK = "click";
        String VALIDATE = "validate";
        String ERROR = "error";
        String FILTER = "filter";
        String HINT = "hint";
    }

    /**
     * Bundle key under which saveState stores currentCategory and restoreState reads it back.
     */
    private static final String CATEGORY_KEY = "analytics_category_key";

    /**
     * Bundle key for currentScreen, paired with CATEGORY_KEY in saveState and restoreState.
     */
    private static final String SCREEN_KEY = "analytics_screen_key";

    /**
     * Stays null until init succeeds. Every send checks it, so Firebase logging is silently
     * skipped before init or when no FirebaseApp exists.
     */
    private static FirebaseAnalytics instance;

    /**
     * Only the first call that finds at least one FirebaseApp creates the instance and sets the
     * applicationCode user property. If getApps returns an empty list, nothing is stored and a
     * later call can still initialise.
     */
    public static void init(Context context) {
        if (!FirebaseApp.getApps(context).isEmpty()) {
            if (instance == null) {
                instance = FirebaseAnalytics.getInstance(context);
                instance.setUserProperty("applicationCode", FakturaApp.applicationCode);
            }
        }
    }

    /**
     * The two sinks are independent, so an event may reach one, both or neither. With a null
     * bundle, Firebase gets null and AppMetrica gets the empty string from bundleToJson.
     */
    public static void logEvent(@NonNull String eventName, Bundle parameterBundle) {
        if (instance != null) {
            instance.logEvent(eventName, parameterBundle);
        }
        if (FakturaApp.isEnableAppMetrica) {
            // AppMetrica reporting through this method is limited to API level 19 (KITKAT) and
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                YandexMetrica.reportEvent(eventName, bundleToJson(parameterBundle));
            }
        }
    }

    /**
     * info goes under the key "eventInfo" even when it is null; for example logEventWithInfo("x",
     * "abc") sends {"eventInfo":"abc"} to AppMetrica.
     */
    public static void logEventWithInfo(@NonNull String eventName, String info) {
        Bundle bundle = new Bundle();
        bundle.putString("eventInfo", info);
        if (instance != null) {
            instance.logEvent(eventName, bundle);
        }
        if (FakturaApp.isEnableAppMetrica) {
            YandexMetrica.reportEvent(eventName, bundleToJson(bundle));
        }
    }

    /**
     * currentScreen and currentCategory are the values that saveState writes out and restoreState
     * overwrites.
     */
    private static String currentScreen;
    /**
     * Set by onScreenView only when a non-null category is given, so a null keeps the previous
     * category.
     */
    private static String currentCategory;

    /**
     * The screen name itself becomes the event name, with no parameters: logScreen(SCREEN_PIN)
     * logs "screen_pin". It does not update lastScreen, so it never triggers the main-screen
     * transition event.
     */
    public static void logScreen(String currentScreenName) {
        logEvent(currentScreenName, null);
    }


    /**
     * transitionFromMainScreen compares against SCREEN_MAIN, so changing its value changes which
     * screen counts as the main screen.
     */
    public static final String SCREEN_MAIN = "screen_home";
    public static final String SCREEN_FINANCES = "screen_finance";
    public static final String SCREEN_FINANCES_ACCOUNTS = "screen_finance_cards";
    public static final String SCREEN_FINANCES_DEPOSITS = "screen_finance_deposits";
    public static final String SCREEN_FINANCES_LOANS = "screen_finance_loans";
    public static final String SCREEN_FINANCES_HIDDEN_ACCOUNTS = "screen_finance_hidden_cards";
    public static final String SCREEN_FINANCES_HIDDEN_DEPOSITS = "screen_finance_hidden_deposits";
    public static final String SCREEN_FINANCES_HIDDEN_LOANS = "screen_finance_hidden_loans";

    public static final String SCREEN_COURSES = "screen_currency";
    public static final String SCREEN_CONTACTS = "screen_contact";
    public static final String SCREEN_DISCOUNT = "screen_discount";
    public static final String SCREEN_NEWS = "screen_news";
    public static final String SCREEN_HISTORY = "screen_history";
    public static final String SCREEN_HISTORY_DETAIL = "screen_history_detail";
    public static final String SCREEN_SETTINGS = "screen_settings";
    public static final String SCREEN_SETTINGS_ADD_PUSH = "screen_settings_add_push";
    public static final String SCREEN_NOTIFICATIONS = "screen_push";
    public static final String SCREEN_PFM = "screen_pfm";
    public static final String SCREEN_PFM_CATEGORY = "screen_pfm_category";

    public static final String SCREEN_ACCOUNT = "screen_account";
    public static final String SCREEN_CARD = "screen_card";
    public static final String SCREEN_AUTO_PAYMENT = "screen_auto_payment";
    public static final String SCREEN_OPEN_ACCOUNT = "screen_open_account";
    public static final String SCREEN_OPEN_ACCOUNT_LIST = "screen_open_account_list";
    public static final String SCREEN_OPEN_ACCOUNT_DOC_DETAIL = "screen_open_account_doc_detail";
    public static final String SCREEN_CLOSE_ACCOUNT = "screen_close_account";
    public static final String SCREEN_CLOSE_ACCOUNT_DOC_DETAIL = "screen_close_account_doc_detail";
    public static final String SCREEN_DEPOSIT = "screen_deposit";
    public static final String SCREEN_DEPOSIT_DETAILS = "screen_deposit_details";
    public static final String SCREEN_LOAN = "screen_loan";
    public static final String SCREEN_LOAN_DETAILS = "screen_loan_details";
    public static final String SCREEN_LOAN_SCHEDULE = "screen_loan_schedule";
    public static final String SCREEN_LOAN_EARLY_REPAYMENT = "screen_loan_early_repayment";
    
    public static final String SCREEN_LOAN_PAY =  "screen_loan_pay";
    public static final String SCREEN_TAX_PAY = "screen_tax_pay";

    public static final String SCREEN_CARD_LOCK = "screen_card_block";
    public static final String SCREEN_CARD_LOCK_DETAIL = "screen_card_lock_doc_detail";
    public static final String SCREEN_CARD_UNLOCK = "screen_card_unlock";
    public static final String SCREEN_CARD_UNLOCK_DETAIL = "screen_card_unlock_doc_detail";
    public static final String SCREEN_CARD_ISSUE = "screen_card_issue";
    public static final String SCREEN_CARD_ISSUE_LIST = "screen_card_issue_list";
    public static final String SCREEN_CARD_V_ISSUE_DOC_DETAIL = "screen_card_v_issue_doc_detail";
    public static final String SCREEN_SUBSCRIPTION_FORM = "screen_subscription_form";
    public static final String SCREEN_QR_PAY = "screen_qr_pay";

    public static final String SCREEN_APPLICATIONS_CREDIT_LIST = "screen_application_credit_list";
    public static final String SCREEN_OPEN_CREDIT_LIST = "screen_open_credit_list";

    public static final String SCREEN_LOGIN = "screen_login";
    public static final String SCREEN_PIN = "screen_pin";
    public static final String SCREEN_PIN_SET = "screen_pin_set";
    public static final String SCREEN_CALCULATOR_CLOSE_DEPOSIT = "screen_calculator_close_deposit";
    public static final String SCREEN_CALL_BACK = "screen_call_back";
    public static final String SCREEN_CARD_REISSUE = "screen_card_reissue";
    public static final String SCREEN_CARD_REISSUE_DOC_DETAIL = "screen_card_reissue_doc_detail";
    public static final String SCREEN_CARD_VIRTUAL_ISSUE = "screen_card_virtual_issue";
    public static final String SCREEN_CARD_SAFETY = "screen_card_safety";
    public static final String SCREEN_CLOSE_DEPOSIT = "screen_close_deposit";
    public static final String SCREEN_CLOSE_DEPOSIT_DOC_DETAIL = "screen_close_deposit_doc_detail";
    public static final String SCREEN_INSURANCE_SCHEDULE = "screen_insurance_schedule";

    public static final String SCREEN_MAP = "screen_geo";
    public static final String SCREEN_MAP_FILTER = "screen_geo_filter";
    public static final String SCREEN_CASH_WITHDRAWAL = "screen_cash_withdrawal";

    public static final String SCREEN_AUTO_PAYMENT_FORM = "screen_auto_payment_form";
    public static final String SCREEN_TRANSFER_INNER = "screen_transfer_inner_transfers";
    public static final String SCREEN_TRANSFER_C2C_B2P = "screen_transfer_c2c_b2p";
    public static final String SCREEN_TRANSFER_FPS = "screen_transfer_fps";
    public static final String SCREEN_TRANSFER_ORGANIZATION = "screen_transfer_organization";
    public static final String SCREEN_FPS_TRANSFER_ORGANIZATION = "screen_fps_transfer_organization";
    public static final String SCREEN_TRANSFER_BY_ACC_NUMBER_OTHER_BANK = "screen_transfer_by_account_number_other_bank";
    public static final String SCREEN_TRANSFER_BY_ACC_NUMBER_OWN_BANK = "screen_transfer_by_account_number_own_bank";
    public static final String SCREEN_TRANSFER_BY_PHONE_NUMBER_OWN_BANK = "screen_transfer_by_phone_number_own_bank";
    public static final String SCREEN_TRANSFER_CARD_BONUS = "screen_transfer_card_bonus";
    public static final String SCREEN_TRANSFER_CURRENCY_EXCHANGE = "screen_transfer_currency_exchange";
    public static final String SCREEN_ZK_PAY = "screen_zk_pay";
    public static final String SCREEN_PAYMENTS = "screen_payment";
    public static final String SCREEN_CURRENCY_PAY = "screen_currency_pay";

    public static final String SCREEN_GET_SERVICES_BY_ADDRESS = "screen_get_services_by_address";
    public static final String SCREEN_ADD_SERVICES_BY_ADDRESS = "screen_add_services_by_address";
    public static final String SCREEN_REG_TYPES = "screen_reg_types";
    public static final String SCREEN_REG_CARD = "screen_reg_card";
    public static final String SCREEN_REG_PASSPORT = "screen_reg_passport";
    public static final String SCREEN_REG_ACCOUNT = "screen_reg_account";
    public static final String SCREEN_SUBSCRIPTIONS = "screen_subscriptions";
    public static final String SCREEN_SERVICE_REGION = "screen_service_region";
    public static final String SCREEN_PAYER_CARD = "screen_payer_card";

    public static final String SCREEN_TRANSFER_DEPOSIT_EXCHANGE = "screen_transfer_deposit_exchange";
    public static final String SCREEN_TRANSFER_DEPOSIT_REPLENISH = "screen_transfer_deposit_replenish";
    public static final String SCREEN_TRANSFER_DEPOSIT_TAKE_OFF = "screen_transfer_deposit_take_off";

    public static final String SCREEN_ACCOUNT_DETAILS = "screen_account_details";
    /**
     * Templates with one positional string argument, filled by AnalyticsUtils through
     * String.format: SCREEN_TEMPLATE with "loan" gives "screen_loan", the same text as
     * SCREEN_LOAN.
     */
    public static final String SCREEN_TEMPLATE = "screen_%1$s";
    public static final String SCREEN_SERVICE = "screen_service_%1$s";

    public static final String SCREEN_OPEN_DEPOSIT = "screen_open_deposit";
    public static final String SCREEN_OPEN_DEPOSIT_LIST = "screen_open_deposit_list";
    public static final String SCREEN_OPEN_DEPOSIT_FILTER = "screen_open_deposit_filter";
    public static final String SCREEN_OPEN_DEPOSIT_CURRENCY = "screen_open_deposit_currency";
    public static final String SCREEN_OPEN_DEPOSIT_DOC_DETAIL = "screen_open_deposit_doc_detail";
    public static final String SCREEN_OPEN_DEPOSIT_DETAILS = "screen_open_deposit_details";
    public static final String SCREEN_EARLY_REPAYMENT_DOC_DETAIL = "screen_early_repayment_doc_detail";
    public static final String SCREEN_FREE_DOCS = "screen_dsf";
    public static final String SCREEN_FREE_DOC_TYPE = "screen_dsf_type";
    public static final String SCREEN_FREE_DOC_DETAIL = "screen_dsf_detail";

    /**
     * Event names for the logEventPush helpers, which attach the message id as a parameter.
     */
    public static final String PUSH_RECEIVED = "push_received";
    public static final String PUSH_DECRYPT_ERROR = "push_decrypt_error";
    public static final String PUSH_ACCEPTED_ERROR = "push_accepted_error";

    public static final String USER_DENIED_NOTIFICATIONS = "user_denied_notifications";
    public static final String SWITCHED_TO_PUSH_WITHOUT_NOTIFICATIONS = "application_notifications_was_disabled_when_user_was_switched";

    public static final String TELEPHONE_BOOK_WAS_OPEN = "telephone_book_was_open";
    public static final String TELEPHONE_WAS_INSERT_FROM_BOOK = "telephone_was_insert_from_book";

    public static final String USER_CLICK_ALLOW_PERMISSION = "click_allow_permission";
    public static final String USER_CANCEL_PERMISSION = "click_cancel_permission";

    public static final String  CLICK_WORKING_HOURS_AND_CHOOSE_TIME = "click_working_hours_and_choose_time";

    public static final String CLICK_WORKING_HOURS = "click_working_hours";


    public static final String FPS_CHOOSE_BANK_NAME = "fps_choose_bank_name";
    public static final String FPS_CHOOSE_BANK = "fps_choose_bank";

    /**
     * Parameter key under which the three-argument logEventPush stores the category.
     */
    public static final String FIREBASE_ANALYTICS_CATEGORY_FLAG = "category";

    /**
     * value is stored under "message_id" and the event is logged even when value is null.
     */
    public static void logEventPush(String event, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("message_id", value);
        logEvent(event, bundle);
    }

    /**
     * The caller chooses the single parameter key, unlike the fixed "message_id" of logEventPush.
     */
    public static void logEventPushWithParameter(String event, String parameter, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(parameter, value);
        logEvent(event, bundle);
    }

    /**
     * Logs nothing when value is null. Otherwise both category and message_id are sent. This
     * overload differs from the two-argument logEventPush only by arity.
     */
    public static void logEventPush(String event, String category, String value) {
        if (value != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FIREBASE_ANALYTICS_CATEGORY_FLAG, category);
            bundle.putString("message_id", value);
            logEvent(event, bundle);
        }
    }

    /**
     * The category is updated before the transition check, which neither reads nor sends
     * currentCategory.
     */
    public static void onScreenView(@NonNull String screenName, String newCategory) {
        if (newCategory != null) {
            currentCategory = newCategory;
        }
        transitionFromMainScreen(screenName);
    }

    /**
     * Name passed to the previous onScreenView call; null until the first call, so the first view
     * never produces a transition event.
     */
    private static String lastScreen;

    // Reports which screen was opened right after the main screen.
    private static void transitionFromMainScreen(@NonNull String screenName) {
        // Trace: onScreenView(SCREEN_MAIN) then onScreenView(SCREEN_PIN) gives event "click" with
        // category "screen_home" and message_id "screen_pin". Viewing the main screen twice in a
        // row also logs a click whose message_id is "screen_home".
        if (lastScreen != null) {
            if (lastScreen.equals(SCREEN_MAIN)) {
                logEventPush(Action.CLICK, SCREEN_MAIN, screenName);
            }
        }
        // Assigned after the check, so the comparison always sees the screen before this one.
        lastScreen = screenName;
    }

    /**
     * outState must be non-null. Null fields are written as null values; lastScreen and the
     * Firebase handle are not saved.
     */
    public static void saveState(Bundle outState) {
        outState.putString(CATEGORY_KEY, currentCategory);
        outState.putString(SCREEN_KEY, currentScreen);
    }

    /**
     * Bundle.getString returns null for an absent key, so a Bundle without these keys resets both
     * fields to null.
     */
    public static void restoreState(Bundle inState) {
        currentCategory = inState.getString(CATEGORY_KEY);
        currentScreen = inState.getString(SCREEN_KEY);
    }

    /**
     * Same as logScreen: an event with no parameters, giving null to Firebase and "" to
     * AppMetrica.
     */
    public static void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /**
     * A null bundle gives "" and an empty bundle gives "{}". A bundle holding message_id "42"
     * gives {"message_id":"42"}. JSONObject.wrap converts collections, arrays and maps and returns
     * null for values it cannot wrap; put with a null value stores nothing, so such keys are
     * dropped.
     */
    private static String bundleToJson(Bundle bundle) {
        if (bundle == null) {
            return "";
        }
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                // A JSONException, for example from a NaN or infinite double, is recorded to
                // crashlytics and the loop continues, so only that key is lost.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                FakturaApp.crashlytics.recordException(e);
            }
        }
        return json.toString();
    }
}
