/*
 * Static, stateless helpers that turn Android codes, resource ids, arrays and collections into
 * readable text for log messages.
 */
package com.ralrevio.common.log;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;

/**
 * A collection of re-usable prettyPrint methods for logging.
 */
public class ToString {

    //---------------------------------------------------------------------------------------------
    // activityResultCode
    //---------------------------------------------------------------------------------------------

    public static String activityResultCode(int resultCode) {
        // RESULT_OK is -1 and RESULT_CANCELED is 0; any other code, e.g. 1, becomes "RESULT_1".
        switch (resultCode) {
            case Activity.RESULT_OK:
                return "RESULT_OK";
            case Activity.RESULT_CANCELED:
                return "RESULT_CANCELED";
        }

        return "RESULT_" + resultCode;
    }

    //---------------------------------------------------------------------------------------------
    // fromStrOrId
    //---------------------------------------------------------------------------------------------

    public static String fromStrOrId(@NonNull Context context, @NonNull Object strOrId) {
        if (strOrId instanceof String) {
            return (String) strOrId;
        } else if (strOrId instanceof Integer) {
            int id = (Integer) strOrId;
            // An id of 0 returns an empty string instead of a resource lookup.
            return (id == 0) ? "" : context.getString(id);
        } else {
            String type = strOrId.getClass().getSimpleName();
            // assert_ throws only when throwing on assert is enabled; otherwise "er" is returned.
            Logger.assert_("fromStrOrId invalid type " + strOrId + " " + type);
            return "er";
        }
    }

    //---------------------------------------------------------------------------------------------
    // obj
    //---------------------------------------------------------------------------------------------

    public static String obj(Object obj) {
        // Only object arrays are expanded; primitive arrays such as int[] fall through to their
        // toString.
        if (obj instanceof Object[])
            return Arrays.toString((Object[]) obj);
        else if (obj != null)
            return obj.toString();
        else
            return "null";
    }

    //---------------------------------------------------------------------------------------------
    // collection
    //---------------------------------------------------------------------------------------------

    public static String collection(Collection<?> obj) {
        if (obj == null)
            return "null";

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (Object o : obj) {
            // Each element is followed by a space, so a list of a and b gives "[a b ]".
            sb.append(o).append(" ");
        }
        sb.append(']');

        return sb.toString();
    }

    public static String trimMemoryLevel(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                return "BACKGROUND";
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                return "COMPLETE";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                return "MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                return "RUNNING_CRITICAL";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                return "RUNNING_LOW";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                return "RUNNING_MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                return "UI_HIDDEN";
        }
        // Levels with no matching case, e.g. 42, become "UNKNOWN_42".
        return "UNKNOWN_" + level;
    }

    public static String ok(boolean ok) {
        return ok ? "OK" : "FAILED";
    }


}
