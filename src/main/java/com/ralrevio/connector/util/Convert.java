package com.ralrevio.connector.util;

/**
 * Byte encoding/decoding and String parsing helpers.
 */
public class Convert {

    /**
     * @param b
     * @return b as a 2 digit (padded with 0), uppercase hex String
     */
    public static String byteToHexString(byte b) {
        // The byte is widened with its sign, but %02X on a Byte prints only its two low hex
        // digits. For example, -1 prints "FF".
        return String.format("%02X", b);
    }

    /**
     * Convert bytes to a comma separated hex String.
     * 
     * @param bytes
     *            - byte[] to convert
     * @return a printable String
     */
    public static String bytesToHexString(byte[] bytes) {
        // The separator is appended after every byte, including the last one. For example, {1, 2}
        // gives "01,02,".
        return bytesToHexString(bytes, "", ",");
    }

    /**
     * Convert bytes to a printable String.
     * 
     * @param bytes
     *            - byte[] to convert
     * @param prefix
     *            - prefix for each byte
     * @param separator
     *            - separator between bytes
     * @return a printable String
     */
    public static String bytesToHexString(byte[] bytes, String prefix, String separator) {
        if (bytes != null) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(prefix);
                sb.append(Convert.byteToHexString(b));
                sb.append(separator);
            }
            return sb.toString();
        } else {
            return "null";
        }
    }

    /**
     * Convert Mac address string to 6 bytes.
     * 
     * @param decodedMac
     *            - Mac address to parse in the form "01:23:45:67:89:AB"
     * @return mac address in 6 bytes
     */
    public static byte[] machAddressToBytes(String decodedMac) {
        // Exactly 6 colon-separated hex parts are expected. Fewer parts throw
        // ArrayIndexOutOfBoundsException, and parts that are not hex throw NumberFormatException.
        // Any extra parts are ignored.
        String[] macAddressParts = decodedMac.split(":");
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            int hex = Integer.parseInt(macAddressParts[i], 16);
            // Only the low 8 bits are kept, so a part such as "1FF" becomes 0xFF with no error.
            mac[i] = Integer.valueOf(hex).byteValue();
        }
        return mac;
    }

    /**
     * Parse text as an int - return defaultVal on failure.
     * 
     * @param text
     *            - int to parse
     * @param defaultVal
     *            - default for failure
     * @return parsed int value OR defaultVal if unparsable
     */
    public static int toInt(String text, int defaultVal) {
        try {
            // A null text also throws NumberFormatException, so it returns defaultVal too.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Parse text as an Integer - return null on failure.
     * 
     * @param text
     *            - int to parse
     * @return parsed Integer value OR null if unparsable
     */
    public static Integer toInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Deprecated
    public static int decode1Byte(byte l1) {
        return (l1 & 0xFF) << 0;
    }

    @Deprecated
    public static int decode2Bytes(byte l1, byte l2) {
        // Little-endian: l1 is the least significant byte. Masking with 0xFF stops the sign from
        // spreading.
        return ((l1 & 0xFF) << 0) | ((l2 & 0xFF) << 8);
    }

    @Deprecated
    public static long decode3Bytes(byte l1, byte l2, byte l3) {
        return ((long) (l1 & 0xFF) << 0) | ((long) (l2 & 0xFF) << 8) | ((long) (l3 & 0xFF) << 16);
    }

    @Deprecated
    public static long decode4Bytes(byte l1, byte l2, byte l3, byte l4) {
        // The casts to long come before the shift, so l4 << 24 cannot turn negative. For example,
        // FF FF FF FF decodes to 4294967295.
        return ((long) (l1 & 0xFF) << 0) | ((long) (l2 & 0xFF) << 8) | ((long) (l3 & 0xFF) << 16) | ((long) (l4 & 0xFF) << 24);
    }

}
