/*
 * Holds one shared, public static Gson instance for JSON conversion.
 */
package com.qualario.jetblackpro.apis.parse;

import com.google.gson.Gson;

/**
 * JSON Convert
 */
public class JSONConvert {

    public static Gson mGson = new Gson();
}
