/*
 * Reads typed values from an org.json JSONObject without letting a JSONException escape. A missing
 * key or a value that can't be converted is logged and replaced by a default. The numeric getters
 * fetch the value as a string and parse it themselves, so both JSON numbers and numeric strings
 * are accepted. int and float fall back to IGNORE_VALUE, and Double and Long fall back to 0.
 */
package com.qualario.jetblackpro.apis.parse;

import com.qualario.jetblackpro.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Util
 */
public class JSONUtil {
    /**
     * This is the default that getInt and getFloat return when a key is missing, empty or can't be
     * parsed. A real 0 in the data therefore looks the same as a failure.
     */
    public static final int IGNORE_VALUE = 0;

    /**
     * Has key
     *
     * @param inJSONObject json object
     * @param inKey value checked
     * @return has key true. otherwise, return false;
     */
    public static boolean hasKey(JSONObject inJSONObject, String inKey) {
        return inJSONObject.has(inKey);
    }

    /**
     * Is null
     *
     * @param inJSONObject json object
     * @param inKey value checked
     * @return may return true/false
     */
    public static boolean isNull(JSONObject inJSONObject, String inKey) {
        return inJSONObject.isNull(inKey);
    }

    public static boolean getBoolean(JSONObject inJSONObject, String inKey) {
        try {
            return inJSONObject.getBoolean(inKey);
        } catch (JSONException e) {
            Log.e(e.toString());
            // A missing key or a value that is not a boolean yields false, which looks the same as
            // a stored false.
            return false;
        }
    }

    public static String getString(JSONObject inJSONObject, String inKey) {
        try {
            return inJSONObject.getString(inKey);
        } catch (JSONException e) {
            Log.e(e.toString());
            // A missing key yields an empty string. A JSON null comes back from getString as the
            // text "null", not as an empty string.
            return "";
        }
    }

    public static int getInt(JSONObject inJSONObject, String inKey) {
        int intValue = IGNORE_VALUE;
        try {
            String strValue = inJSONObject.getString(inKey);
            // The "null" check catches a JSON null, which getString turns into the text "null".
            // The other numeric getters pass that text on to their parse step, which throws
            // NumberFormatException, so they still fall back to 0.
            if (strValue == null || strValue.equals("") || strValue.equals("null")) {
                return intValue;
            }

            try {
                // Only whole numbers in int range parse. "12" gives 12, while "12.5" or
                // "3000000000" throw and give 0.
                intValue = Integer.valueOf(strValue);
            } catch (NumberFormatException e1) {
                Log.e(e1.toString());
                intValue = IGNORE_VALUE;
            }

        } catch (JSONException e) {
            Log.e(e.toString());
            intValue = IGNORE_VALUE;
        }

        return intValue;
    }

    public static float getFloat(JSONObject inJSONObject, String inKey) {
        float floatValue = IGNORE_VALUE;
        try {
            String strValue = inJSONObject.getString(inKey);
            if (strValue == null || strValue.equals("")) {
                return floatValue;
            }

            try {
                // Decimals and exponents are accepted; for example, "12.5" gives 12.5 and "1e3"
                // gives 1000.0.
                floatValue = Float.valueOf(strValue);
            } catch (NumberFormatException e1) {
                Log.e(e1.toString());
                floatValue = IGNORE_VALUE;
            }

        } catch (JSONException e) {
            Log.e(e.toString());
            floatValue = IGNORE_VALUE;
        }

        return floatValue;
    }

    /**
     * Returns a boxed Double that is non-null on every path here. Unlike getInt and getFloat, it
     * catches Exception, so a null JSONObject also yields 0.
     */
    public static Double getDouble(JSONObject inJSONObject, String inKey) {
        Double doubleValue = (double) 0;
        try {
            String strValue = inJSONObject.getString(inKey);
            if (strValue == null || strValue.equals("")) {
                return doubleValue;
            }

            try {
                doubleValue = Double.valueOf(strValue);
            } catch (NumberFormatException e1) {
                Log.e(e1.toString());
                doubleValue = (double) 0;
            }

        } catch (Exception e) {
            Log.e(e.toString());
            doubleValue = (double) 0;
        }

        return doubleValue;
    }

    public static Long getLong(JSONObject inJSONObject, String inKey) {
        Long longValue = (long) 0;
        try {
            String strValue = inJSONObject.getString(inKey);
            if (strValue == null || strValue.equals("")) {
                return longValue;
            }

            try {
                // Long.valueOf rejects decimals, so "5.0" yields 0.
                longValue = Long.valueOf(strValue);
            } catch (NumberFormatException e1) {
                Log.e(e1.toString());
                longValue = (long) 0;
            }

        } catch (Exception e) {
            Log.e(e.toString());
            longValue = (long) 0;
        }

        return longValue;
    }
}
