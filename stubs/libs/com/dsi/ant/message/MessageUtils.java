// Stand-in for the ANT radio SDK class MessageUtils.
package com.dsi.ant.message;

/** Helpers for ANT message bytes; multi-byte numbers are little-endian. */
public class MessageUtils {

    public static String getHexString(byte[] data) {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) builder.append(' ');
            builder.append(String.format("%02X", data[i]));
        }
        return builder.append(']').toString();
    }

    /** Inclusive at both ends. */
    public static boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    public static int numberFromBits(int number, int mask, int shift) {
        return (number & mask) >>> shift;
    }

    public static int numberFromByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static long numberFromBytes(byte[] data, int offset, int size) {
        long number = 0;
        for (int i = size - 1; i >= 0; i--) {
            number = (number << 8) | (data[offset + i] & 0xFF);
        }
        return number;
    }

    public static boolean booleanFromNumber(int number) {
        return number != 0;
    }

    public static void placeInArray(int value, byte[] data, int offset) {
        data[offset] = (byte) value;
    }

    public static void placeInArray(int value, byte[] data, int size, int offset) {
        for (int i = 0; i < size; i++) {
            data[offset + i] = (byte) (value >>> (8 * i));
        }
    }
}
