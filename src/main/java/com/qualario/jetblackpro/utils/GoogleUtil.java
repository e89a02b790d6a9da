/*
 * Returns a fresh random UUID string on each call.
 */
package com.qualario.jetblackpro.utils;

import java.util.UUID;

public class GoogleUtil {

    public static String generatePurchaseString() {
        return UUID.randomUUID().toString();
    }

}
