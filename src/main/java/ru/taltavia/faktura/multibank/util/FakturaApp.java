package ru.taltavia.faktura.multibank.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.Locale;

import org.koin.standalone.StandAloneContext;

import ru.taltavia.faktura.multibank.BuildConfig;
import ru.taltavia.faktura.multibank.ModuleKt;
import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.utils.CoreApp;

/**
 * Приложение: настройки, флаги банка сборки (flavour), текущая активити и модуль Koin.
 */
public class FakturaApp extends CoreApp {
    public static final String LANGUAGE_PREFS = "app_language";
    private static final String PREFS = "faktura_prefs";
    private static final String KEYS_PREFS = "faktura_keys";

    public static final boolean NEED_DISABLE_FADE_ANIMATION = false;
    public static final String applicationCode = BuildConfig.FLAVOR_bank;
    public static boolean isEnableAppMetrica;
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    private static Location lastKnownLocation;

    private final Callbacks callbacks = new Callbacks();

    @Override
    public void onCreate() {
        super.onCreate();
        versionName = BuildConfig.VERSION_NAME;
        String language = getPrefs().getString(LANGUAGE_PREFS, null);
        if (language != null) {
            defineIsRu(language);
        }
        registerActivityLifecycleCallbacks(callbacks);
        Session.getInstance(); // its expiry handler runs on the main thread
        StandAloneContext.startKoin(Collections.singletonList(ModuleKt.appModule));
    }

    public static FakturaApp getInstance() {
        return (FakturaApp) instance;
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static SharedPreferences getPrefs() {
        return instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getKeysPrefs() {
        return instance.getSharedPreferences(KEYS_PREFS, Context.MODE_PRIVATE);
    }

    public static String getApplicationCode() {
        return applicationCode;
    }

    /**
     * Меняет язык приложения; активити применяют его при создании (LanguageUtils).
     */
    public static void setLanguage(String language) {
        getPrefs().edit().putString(LANGUAGE_PREFS, language).apply();
        Configuration configuration = new Configuration(instance.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        instance.getResources().updateConfiguration(configuration, instance.getResources().getDisplayMetrics());
        defineIsRu(language);
    }

    public static Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public static void setLastKnownLocation(Location location) {
        lastKnownLocation = location;
    }

    public static boolean isApplicationInForeground() {
        return getInstance().callbacks.isApplicationInForeground();
    }

    public Callbacks getCallbacks() {
        return callbacks;
    }

    public BaseActivity getCurrentBaseActivity() {
        return callbacks.currentActivity;
    }

    public void onBankChanged() {
        BaseActivity activity = getCurrentBaseActivity();
        if (activity != null) {
            activity.onBankChanged();
        }
    }

    /* Режим приложения нескольких банков с выбором банка */
    public static boolean isLiteMode() {
        return instance.getResources().getBoolean(R.bool.has_lite_mode);
    }

    public static boolean hasFullscreenBg() {
        return false;
    }

    private static boolean isBank(String bank) {
        return bank.equals(BuildConfig.FLAVOR_bank);
    }

    public static boolean isExpress() { return isBank("expressbank"); }
    public static boolean isAbsolut() { return isBank("absolut"); }
    public static boolean isAgropromkredit() { return isBank("agropromkredit"); }
    public static boolean isAlefbank() { return isBank("alefbank"); }
    public static boolean isAvtograbank() { return isBank("avtograbank"); }
    public static boolean isBmw() { return isBank("bmw"); }
    public static boolean isIpoteka24() { return isBank("ipoteka24"); }
    public static boolean isKubank() { return isBank("kubank"); }
    public static boolean isMaritimebank() { return isBank("maritimebank"); }
    public static boolean isNordea() { return isBank("nordea"); }
    public static boolean isNsBank() { return isBank("nsbank"); }
    public static boolean isNskbl() { return isBank("nskbl"); }
    public static boolean isPksb() { return isBank("pksb"); }
    public static boolean isRazvitistolica() { return isBank("razvitistolica"); }
    public static boolean isTKB() { return isBank("tkb"); }
    public static boolean isVesta() { return isBank("vesta"); }

    /**
     * Следит за активити приложения: видно ли оно пользователю и какая BaseActivity сейчас на экране.
     */
    public static class Callbacks implements Application.ActivityLifecycleCallbacks {
        private int startedActivities;
        private BaseActivity currentActivity;

        public boolean isApplicationInForeground() {
            return startedActivities > 0;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activity instanceof BaseActivity) currentActivity = (BaseActivity) activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity instanceof BaseActivity) currentActivity = (BaseActivity) activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == currentActivity) currentActivity = null;
        }
    }
}
