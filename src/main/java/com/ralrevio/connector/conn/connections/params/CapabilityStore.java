/*
 * Persists extra capabilities per connection in a private SharedPreferences file named from the
 * connection's id. register writes one boolean key per capability, and populate later turns all
 * stored keys back into capability types.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Set;

public class CapabilityStore {

    private static final Logger logger = new Logger("CapabilityStore");

    private static final String CAPABILITY_STORE = "com.ralrevio.connector.conn.connections.params.CapabilityStore";

    public static void register(Context context, ConnectionParams connectionParams, CapabilityType capabilityType) {
        SharedPreferences prefs = getPrefs(context, connectionParams);
        // Only the key matters, since populate ignores the values. commit writes synchronously
        // before returning.
        prefs.edit().putBoolean(capabilityType.name(), true).commit();
    }

    static void populate(Context context, ConnectionParams connectionParams, Set<CapabilityType> set) {
        SharedPreferences prefs = getPrefs(context, connectionParams);
        Set<String> names = prefs.getAll().keySet();
        for (String string : names) {
            try {
                // A key that names no current constant throws; it is logged and skipped, so one
                // bad key does not stop the rest.
                CapabilityType ct = Enum.valueOf(CapabilityType.class, string);
                set.add(ct);
            } catch (Exception e) {
                logger.e("populate Exception", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private static SharedPreferences getPrefs(Context context, ConnectionParams connectionParams) {
        // Example: an id of INTERNAL_BAROMETER gives a file name of CAPABILITY_STORE followed by
        // "-INTERNAL_BAROMETER".
        String prefsName = CAPABILITY_STORE + "-" + connectionParams.getId();
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

}
