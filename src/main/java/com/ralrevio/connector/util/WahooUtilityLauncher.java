/*
 * Opens a companion utility app for a sensor, or its store page when the app cannot be launched.
 * The product type selects one of two package-name and store-URL pairs. The launcher tries the
 * package's launch intent and attaches the serialized connection parameters. If there is no
 * package manager or no launch intent, it starts an ACTION_VIEW intent on the store URL instead.
 * The returned enum tells the caller which of the two happened.
 */
package com.ralrevio.connector.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;

public class WahooUtilityLauncher {
    private static final Logger mLogger = new Logger("WahooUtilityLauncher");
    private static final String mLogTag = "WahooUtilityLauncher";
    
    private static final String WAHOO_UTILITY_URL = "https://play.google.com/store/apps/details?id=com.ralrevio.utility";
    private static final String ECHO_UTILITY_URL = "https://play.google.com/store/apps/details?id=com.magellangps.echoutility";
    private static final String WAHOO_UTILITY_PACKAGE_NAME = "com.ralrevio.utility";
    private static final String ECHO_UTILITY_PACKAGE_NAME = "com.magellangps.echoutility";
    
    /**
     * Reports which screen was started, so callers can tell an app launch from a store fallback.
     */
    public enum WahooUtilityLaunchResult {
        GOOGLE_PLAY_OPENED,
        WAHOO_UTILITY_OPENED
    }
    
    /**
     * Disconnects the sensor before reading its params, so the connection is closed whichever
     * result comes back.
     */
    public static WahooUtilityLaunchResult launch(Context context, SensorConnection sensorConnection) {
        mLogger.i("launch", sensorConnection);
        sensorConnection.disconnect();
        ConnectionParams params = sensorConnection.getConnectionParams();
        return launch(context, params.getProductType(), params);
    }

    public static WahooUtilityLaunchResult launch(Context context, final ProductType productType, final ConnectionParams params) {
        String packageName = null;
        String url = null;
        // Only the two listed product types select the second package and URL; every other type,
        // including any added later, gets the default pair.
        switch (productType) {
            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
                packageName = ECHO_UTILITY_PACKAGE_NAME;
                url = ECHO_UTILITY_URL;
                break;
            default:
                packageName = WAHOO_UTILITY_PACKAGE_NAME;
                url = WAHOO_UTILITY_URL;
                break;
        }

        try {
            final PackageManager packageManager = context.getPackageManager();
            
            // A missing package manager or launch intent is turned into NameNotFoundException, so
            // both cases share the store fallback below.
            if (packageManager == null) throw new PackageManager.NameNotFoundException();
            
            final Intent intent = packageManager.getLaunchIntentForPackage(packageName);

            if (intent == null) throw new PackageManager.NameNotFoundException();
            
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // The receiving app reads the serialized params under the key "connectionParams"; with
            // null params, no extra is added and the app opens plainly.
            if (params != null) intent.putExtra("connectionParams", params.serialize());

            context.startActivity(intent);
            
            mLogger.i("launch Wahoo utility installed. Opening");

            return WahooUtilityLaunchResult.WAHOO_UTILITY_OPENED;

        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException reaches this branch; other exceptions from startActivity
            // propagate to the caller.
            mLogger.i("launch Wahoo utility not installed. Go to Google Play");
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(url));
            context.startActivity(marketIntent);
            
            return WahooUtilityLaunchResult.GOOGLE_PLAY_OPENED;
        }
    }
}
