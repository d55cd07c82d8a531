/*
 * Application subclass that exposes itself as a static singleton and tracks whether the locale
 * language is Russian. onCreate stores the instance and sets the flag, and onConfigurationChanged
 * recomputes it, so the static accessors assume onCreate has run.
 */
package ru.taltavia.faktura.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

public class CoreApp extends Application {

    protected static CoreApp instance;
    protected static String versionName;

    private static boolean isRu;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        defineIsRu(getLanguage());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        defineIsRu(getLanguage(newConfig));
    }

    public static String getVersionName() {
        return versionName;
    }

    /**
     * The comparison ignores case, so "RU" also counts.
     */
    protected static void defineIsRu(String language) {
        isRu = "ru".equalsIgnoreCase(language);
    }

    /**
     * With no base context the configuration stays null, so the result defaults to "ru".
     */
    public static String getLanguage() {
        Context context = instance.getBaseContext();
        Configuration configuration = null;
        if (context != null) {
            configuration = context.getResources().getConfiguration();
        }
        return instance.getLanguage(configuration);
    }

    protected String getLanguage(final Configuration configuration) {
        String language = "ru";
        if (configuration != null) {
            // Before API 24 only the legacy single locale exists; afterwards the first list entry
            // is primary, and an empty list yields null, which defineIsRu treats as not Russian.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                language = configuration.locale.getLanguage();
            } else {
                LocaleList localeList = configuration.getLocales();
                if (!localeList.isEmpty()) {
                    language = localeList.get(0).getLanguage();
                } else {
                    language = null;
                }
            }
        }
        return language;
    }

    public static boolean isRu() {
        return isRu;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
