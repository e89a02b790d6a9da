/*
 * Keeps a name-to-store-ID table and per-ID purchase flags in two separate SharedPreferences
 * files. The single instance rebuilds the table when it is first created. It does this by clearing
 * the store file and rewriting it from the build flags in AppConfig. The purchase file is never
 * cleared here, so purchase flags survive rebuilds. Callers pass a display name: isPurchased,
 * setPurchased and requiresPurchase first resolve it through productIdForName, then read or write
 * the purchase file under the resolved ID, and every write uses commit.
 */
package com.qualario.jetblackpro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.configs.AppConfig;

import java.util.ArrayList;

public class AGStoreHandler {
    /**
     * Preference file names: the first holds name-to-ID strings, the second holds ID-to-boolean
     * purchase flags.
     */
    final String STORE_HANDLER = "store_handler";
    final String PURCHASED_HANDLER = "purchased_handler";

    ArrayList<String> productIdentifies = new ArrayList<String>();

    /**
     * Created lazily by getInstance; construction runs buildIds, so the table is rewritten when
     * the instance is first made.
     */
    private static AGStoreHandler instance;

    private AGStoreHandler() {
        buildIds();
    }

    public static AGStoreHandler getInstance() {
        if (instance == null) {
            instance = new AGStoreHandler();
        }
        return instance;
    }

    public void clearProductIdentifies() {
        // Wipes every name mapping so names from a table written under other build flags are not
        // left behind; purchase flags live in the other file and are untouched.
        SharedPreferences.Editor editor = AppApplication.get().getSharedPreferences(STORE_HANDLER, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    public void putProductIdentify(String key, String value) {
        SharedPreferences.Editor editor = AppApplication.get().getSharedPreferences(STORE_HANDLER, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getProductIdentify(String key) {
        SharedPreferences preferences = AppApplication.get().getSharedPreferences(STORE_HANDLER, Context.MODE_PRIVATE);
        // Returns null when the name was never stored.
        return preferences.getString(key, null);
    }

    public void putPurchasedIdentify(String key, boolean value) {
        SharedPreferences.Editor editor = AppApplication.get().getSharedPreferences(PURCHASED_HANDLER, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean isPurchasedIdentify(String key) {
        SharedPreferences preferences = AppApplication.get().getSharedPreferences(PURCHASED_HANDLER, Context.MODE_PRIVATE);
        // An ID that was never marked reads as not purchased.
        return preferences.getBoolean(key, false);
    }

    public boolean containProductIdentify(String key) {
        SharedPreferences preferences = AppApplication.get().getSharedPreferences(STORE_HANDLER, Context.MODE_PRIVATE);
        // Tells a name stored with an empty ID apart from a name that is absent; productIdForName
        // checks this before reading the value.
        return preferences.contains(key);
    }

    public void buildIds() {
        // Clearing first matters because only the names of the active branch are written; if
        // neither flag is set the table ends empty and every name resolves to null.
        clearProductIdentifies();
        if (AppConfig.QUALARIO_LITE) {
            // Names mapped to an empty string are free: productIdForName rejects them, so
            // requiresPurchase and isPurchased both return false for them.
            putProductIdentify("Fitness Test", "");
            putProductIdentify("Enjoy the Ride", "");
            putProductIdentify("Blast the Calories", "");
            putProductIdentify("No Limits", "");
            // IDs are lowercased before storage, so this stores "com.qualario.anaerobicmadness",
            // and purchase flags are keyed by that lowercase form.
            putProductIdentify("Anaerobic madness", "com.qualario.AnaerobicMadness".toLowerCase());
            putProductIdentify("Attack and Go", "com.qualario.AttackAndGo".toLowerCase());
            putProductIdentify("Grind Away", "com.qualario.GrindAway".toLowerCase());
            putProductIdentify("Handling the pressure", "com.qualario.HandlingThePressure".toLowerCase());
            putProductIdentify("Long and strong", "com.qualario.LongAndStrong".toLowerCase());
            putProductIdentify("No time to burn", "com.qualario.NoTimeToBurn".toLowerCase());
            putProductIdentify("No Time to Settle", "com.qualario.NoTimeToSettle".toLowerCase());
            putProductIdentify("One big day out", "com.qualario.OneBigDayOut".toLowerCase());
            putProductIdentify("Reaching the peak", "com.qualario.ReachingThePeak".toLowerCase());
            putProductIdentify("Take it to the Top", "com.qualario.TakeItToTheTop".toLowerCase());
            putProductIdentify("Tempo Glory", "com.qualario.TempoGlory".toLowerCase());
        } else if (AppConfig.QUALARIO_IAP) {
            // In this branch "No Limits" gets a paid ID, unlike the other branch, and every ID
            // uses the com.qualario2 prefix, so flags saved under one branch's IDs are not found
            // under the other's.
            putProductIdentify("Fitness Test", "");
            putProductIdentify("Enjoy the Ride", "");
            putProductIdentify("Blast the Calories", "");

            putProductIdentify("Anaerobic madness", "com.qualario2.AnaerobicMadness".toLowerCase());
            putProductIdentify("Attack and Go", "com.qualario2.AttackAndGo".toLowerCase());
            putProductIdentify("Grind Away", "com.qualario2.GrindAway".toLowerCase());
            putProductIdentify("Handling the pressure", "com.qualario2.HandlingThePressure".toLowerCase());
            putProductIdentify("Long and strong", "com.qualario2.LongAndStrong".toLowerCase());
            putProductIdentify("No Limits", "com.qualario2.NoLimits".toLowerCase());
            putProductIdentify("No time to burn", "com.qualario2.NoTimeToBurn".toLowerCase());
            putProductIdentify("No Time to Settle", "com.qualario2.NoTimeToSettle".toLowerCase());
            putProductIdentify("One big day out", "com.qualario2.OneBigDayOut".toLowerCase());
            putProductIdentify("Reaching the peak", "com.qualario2.ReachingThePeak".toLowerCase());
            putProductIdentify("Take it to the Top", "com.qualario2.TakeItToTheTop".toLowerCase());
            putProductIdentify("Tempo Glory", "com.qualario2.TempoGlory".toLowerCase());
        }
    }

    public boolean isPurchased(String productName) {
        String productID = productIdForName(productName);
        // Unknown names and free names both read as not purchased, and the purchase file is not
        // consulted for them.
        if (productID == null) return false;
        return isPurchasedIdentify(productID);
    }

    public void setPurchased(String productName) {
        String productID = productIdForName(productName);
        // Stores true under the resolved ID; nothing in this class sets a flag back to false.
        putPurchasedIdentify(productID, true);
    }

    /**
     * Only IDs longer than 14 characters count as paid, so empty entries and short values return
     * null. For example, "com.qualario.grindaway" has 22 characters and is returned.
     */
    public String productIdForName(String productName) {
        if (containProductIdentify(productName)) {
            String productId = getProductIdentify(productName);
            if (productId != null && productId.length() > 14) {
                return productId;
            }
        }
        return null;
    }

    public boolean requiresPurchase(String productName) {
        // Example: "Fitness Test" maps to "", whose length 0 is not above 14, so productIdForName
        // returns null and this returns false.
        String productID = productIdForName(productName);
        return productID != null;
    }
}
