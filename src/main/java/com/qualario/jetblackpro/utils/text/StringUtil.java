/*
 * Static helpers that convert between text and other values: byte arrays to hex, dates to and from
 * patterned text in the default locale, numbers from text, and random names.
 */
package com.qualario.jetblackpro.utils.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Conversions between text and numbers, dates and bytes.
 */
public class StringUtil {

    /**
     * Upper-case hex, two digits a byte, e.g. {0x0A, 0xFF} gives "0AFF"; null gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Masking with 0xFF stops a negative byte from sign-extending, so (byte) -1 prints
                // as "FF" and not as "FFFFFFFF".
                builder.append(String.format(Locale.US, "%02X", b & 0xFF));
            }
        }
        return builder.toString();
    }

    public static String convertDateToString(Date date, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /**
     * Same as convertDateToString, with the arguments in the other order.
     */
    public static String dateWithFormat(String format, Date date) {
        return convertDateToString(date, format);
    }

    /**
     * Null when the text does not match the format.
     */
    public static Date convertStringToDate(String text, String format) {
        try {
            // parse reads from the start and accepts text that still has characters after the
            // match.
            return new SimpleDateFormat(format, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Throws NumberFormatException for text that is not a number.
     */
    public static float parseFloat(String text) {
        // Unlike parseInteger there is no fallback here, and null text throws
        // NullPointerException.
        return Float.parseFloat(text);
    }

    /**
     * 0 for text that is not a whole number.
     */
    public static int parseInteger(String text) {
        try {
            // Surrounding spaces are trimmed first, so " 42 " gives 42; a value beyond the int
            // range, such as "2147483648", gives 0, and null text throws NullPointerException from
            // trim.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A new random name on every call.
     */
    public static String randomString() {
        // A random version 4 UUID in its 36-character dashed form.
        return UUID.randomUUID().toString();
    }
}
