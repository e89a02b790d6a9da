/*
 * Byte array helper that hands the comparison to java.util.Arrays, which also compares the
 * lengths.
 */
package com.qualario.jetblackpro.utils;

import java.util.Arrays;

public class Utils {

    /**
     * True when both arrays hold the same bytes in the same order (two nulls are equal).
     */
    public static boolean bytesIsEqual(byte[] first, byte[] second) {
        return Arrays.equals(first, second);
    }
}
