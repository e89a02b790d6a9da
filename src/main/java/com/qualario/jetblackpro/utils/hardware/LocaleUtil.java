/*
 * Compares the default locale's language with fixed languages, and reads string resources through
 * a context built for another locale.
 */
package com.qualario.jetblackpro.utils.hardware;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Language of the device and strings of other languages.
 */
public class LocaleUtil {

    public static boolean isUseChinese() {
        return isUseLanguage(Locale.CHINESE);
    }

    public static boolean isUseJapanese() {
        return isUseLanguage(Locale.JAPANESE);
    }

    public static boolean isUseSpanish() {
        return isUseLanguage(new Locale("es"));
    }

    private static boolean isUseLanguage(Locale language) {
        // Only the language code is compared, so a Chinese default in any region, for example
        // zh_TW or zh_CN, counts as Chinese.
        return language.getLanguage().equals(Locale.getDefault().getLanguage());
    }

    /**
     * The string resource as it reads in the given locale, whatever the device language.
     */
    public static String getStringByLocal(Context context, int resId, Locale locale) {
        // The configuration is copied so that the context's own resources keep their locale; only
        // the new context uses the requested one.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getString(resId);
    }
}
