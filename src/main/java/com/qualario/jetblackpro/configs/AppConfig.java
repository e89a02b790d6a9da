/*
 * Holds the product-variant flags as mutable statics. The static block runs configApp when the
 * class loads, which sets QUALARIO to true and the other flags to false. configLite or
 * configPremium then switch the variant flags, and both of them turn on QUALARIO_IAP.
 */
package com.qualario.jetblackpro.configs;

import java.util.Locale;

/**
 * App Config
 */
public class AppConfig {
    public static boolean QUALARIO;
    public static boolean QUALARIO_LITE;
    public static boolean QUALARIO_PREMIUM;
    public static boolean QUALARIO_IAP;
    public static boolean KEEP_CONSTANT_LANGUAGE = false;
    /**
     * This is the language code of Locale.JAPANESE, which is "ja".
     */
    public static String PRE_LOCALE = Locale.JAPANESE.getLanguage();

    static {
        configApp();
    }

    /**
     * Leaves QUALARIO unchanged, so it stays true after configApp.
     */
    public static void configLite() {
        QUALARIO_LITE = true;
        QUALARIO_PREMIUM = false;
        QUALARIO_IAP = true;
    }

    public static void configPremium() {
        QUALARIO_LITE = false;
        QUALARIO_PREMIUM = true;
        QUALARIO_IAP = true;
    }

    public static void configApp() {
        QUALARIO = true;
        QUALARIO_LITE = false;
        QUALARIO_PREMIUM = false;
        QUALARIO_IAP = false;
    }
}
