package ru.taltavia.faktura.multibank.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Язык интерфейса, выбранный в приложении (FakturaApp.setLanguage).
 */
public final class LanguageUtils {

    /**
     * @return контекст с выбранным языком; если язык не выбирался - исходный (язык устройства)
     */
    public static Context updateBaseContextLocale(Context context) {
        String language = FakturaApp.getPrefs().getString(FakturaApp.LANGUAGE_PREFS, null);
        if (language == null) {
            return context;
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }
}
