/*
 * Static helpers for a Bluetooth LE sensor connector. They convert between 16-bit UUID prefixes
 * and full 128-bit UUIDs built on the Bluetooth base UUID, find GATT characteristics by prefix,
 * and read little-endian values from characteristic bytes. They also format and parse hex, widen
 * Java's signed types to unsigned values, convert units and estimate calories. The class keeps no
 * state beyond its logger and constants. Some helpers build on others: getUuidPrefix parses the
 * segment that getUuidPrefixString cuts out, uuidFromPrefix goes through toUuid128StringFormat,
 * and the characteristic lookup uses both getUuidPrefixString and isUUIDPrefixMatch.
 */
package com.ralrevio.connector.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import com.ralrevio.common.log.Logger;

import java.util.List;
import java.util.UUID;

public final class WFUtility {

    private static final String TAG        = "WFUtility";
    private static final Logger L          = new Logger(TAG);
    
    /**
     * The two weight factors are approximate reciprocals used by the float converters at the end
     * of the class; getCaloriesRunning uses its own more precise pound literal instead.
     */
    public static final float KILOGRAMS_PER_POUND = 0.453592f;
    public static final float POUNDS_PER_KILOGRAM = 2.20462f;
    public static final double FEET_PER_METER = 3.28083990;
    public static final double METERS_PER_MILE = 1609.3440;
    public static final double MILES_PER_KILOMETER = 0.621371192;
    public static final float METERS_PER_SECOND_TO_KM_PER_HOUR = 3.6f;
    
    /**
     * Places the prefix in the second half of the first group of the Bluetooth base UUID, e.g.
     * 0x180d gives "0000180d-0000-1000-8000-00805f9b34fb". Integer.toHexString adds no leading
     * zeros, so the first group has eight characters only for prefixes 0x1000 to 0xFFFF.
     */
    public static String toUuid128StringFormat(final int uuidPrefix) {
        return "0000" + Integer.toHexString(uuidPrefix) + "-0000-1000-8000-00805f9b34fb";
    }
    
    /**
     * Lower-case hex with no padding, the same form isUUIDPrefixMatch compares against.
     */
    public static String toUuid16StringFormat(final int uuidPrefix) {
        return Integer.toHexString(uuidPrefix);
    }
    
    public static int getUuidPrefix(final UUID uuid) {
        return getUuidPrefix(uuid.toString());
    }
    
    /**
     * Reads the four-character segment as hex, e.g. "0000180d-..." gives 0x180d = 6157.
     */
    public static int getUuidPrefix(final String uuidString) {
        return Integer.parseInt(getUuidPrefixString(uuidString), 16);
    }
    
    public static String getUuidPrefixString(final UUID uuid) {
        return getUuidPrefixString(uuid.toString());
    }
    
    /**
     * Characters 4 to 7 of the canonical 36-character form hold the 16-bit short UUID; a string
     * shorter than eight characters makes substring throw.
     */
    public static String getUuidPrefixString(final String uuidString) {
        return uuidString.substring(4, 8);
    }

    /**
     * Renders each byte as two upper-case hex digits separated by spaces, and returns "" for null;
     * nine bytes 0 to 8 give "00 01 02 03 04 05 06 07  08".
     */
    public static String getHexString(byte[] data){
        
        if(data == null){
            return "";
        }
        
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < data.length; i++){
            if(i > 0){
                builder.append(" ");
                // The second space before index 8, 16 and so on splits the output into groups of
                // eight bytes.
                if(i%8 == 0){
                    builder.append(" ");
                }
            }
            // Masking with 0xFF stops sign extension, so the byte -1 prints as "FF" and not as
            // eight digits.
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
    
        return builder.toString();
    }
    
    public static UUID uuidFromPrefix(final String uuidPrefix) {
        return uuidFromPrefix(Integer.parseInt(uuidPrefix, 16));
    }
    
    /**
     * The int overload does the work; the String overload first parses its argument as hex, so
     * "180d" and 0x180d give the same UUID.
     */
    public static UUID uuidFromPrefix(final int uuidPrefix) {
        return UUID.fromString(toUuid128StringFormat(uuidPrefix));
    }
    
    /**
     * Maps '0' to '9' (codes 48 to 57) to 0 to 9 and lower-case 'a' to 'f' to 10 to 15; every
     * other character, upper-case hex included, is logged and read as 0.
     */
    public static int toInt(final char c) {
        if ( ((int)c >= 48) && ((int)c <= 57) ) {
            // number
            return (int)c - 48;
        } else if ((c >= 'a') && (c <= 'f')) {
            return 10 + ((int)c - 97);
        } else {
            L.d("char to int logic is WRONG");
            return 0;
        }
    }

    
    /**
     * A null input gives an empty array rather than null, so callers can loop over the result
     * without a null check.
     */
    public static String[] parcelUuidsToStringArray(ParcelUuid[] serviceUuids) {
        if (serviceUuids == null) {
            return new String[0];
        } else {
            String[] uuids = new String[serviceUuids.length];
            for (int i = 0; i < serviceUuids.length; i++) {
                uuids[i] = serviceUuids[i].toString();
            }
            return uuids;
        }
    }
    
    /**
     * The parameter named startByte is used as a bit index and startBit sets the width:
     * ceil(startBit / 8) bytes are read starting at byte startByte / 8. Bits below the start index
     * are skipped and kept bits stay at their byte-relative positions without shifting down. For
     * example, startByte 3 and startBit 8 over {0xFF} read one byte, drop bits 0 to 2 and return
     * 0xF8.
     */
    public static long getBitValue(final byte[] bytes, final int startBit, final int startByte) {
        final int startInt = startByte / 8;
        int byteCount = startBit / 8;
        byteCount += (startBit % 8) != 0 ? 1 : 0;
        
        int valueByte = 0;

        int bitCount = startInt * 8;

        for (int b = startInt; b < startInt + byteCount; b++) {
            for ( int i = 1; i < 256; i <<= 1) {
                if (bitCount >= startByte) {
                    valueByte = valueByte + ((bytes[b] & i) << ((b - startInt ) * 8) );
                }
                ++bitCount;
            }
        }
        return valueByte;
    }
    
    /**
     * Returns the first characteristic in the service's list order whose short UUID segment
     * matches the prefix, or null when none does.
     */
    public static BluetoothGattCharacteristic getCharacteristicFromServiceByPrefix(
            BluetoothGattService gattService, int uuidPrefix) {
        
        final List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (isUUIDPrefixMatch(
                    WFUtility.getUuidPrefixString(characteristic.getUuid().toString()), uuidPrefix)) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Treats the bytes as ASCII hex text, decoded with the platform charset, and turns each pair
     * of characters into one value, high digit first, so "1f0a" gives {31, 10}. The text must have
     * an even number of lower-case hex characters.
     */
    public static short[] byteToShortArray(byte[] bText) {
        
        char[] levelCharArray = new String(bText).toCharArray();
        
        short [] levelHexArray = new short[levelCharArray.length/2]; 
    
        int t = 0;
        for(int i = 0; i < levelCharArray.length; i+=2) {
            levelHexArray[t++] = (short) ( (charToInt(levelCharArray[i]) * 16 ) + charToInt(levelCharArray[i+1]) );
        }
        
        return levelHexArray;
    }
    
    /**
     * Same mapping as toInt, kept private for byteToShortArray.
     */
    private static int charToInt(final char c) {
        if ( ((int)c >= 48) && ((int)c <= 57) ) {
            // number
            return (int)c - 48;
        } else if ((c >= 'a') && (c <= 'f')) {
            return 10 + ((int)c - 97);
        } else {
            L.d("char to int logic is WRONG");
            return 0;
        }
    }
    
    /**
     * Reads with no extra byte offset.
     */
    public static int getCharacteristicShort(BluetoothGattCharacteristic c, int offset) {
        return getCharacteristicShort(c, offset, 0);
    }

    // Returns the value when it is long enough, otherwise 0.
    public static int getCharacteristicShort(BluetoothGattCharacteristic c, int offset, int offsetInBytes) {
        // The value needs two bytes, so the length must exceed offset + offsetInBytes + 1. A
        // 4-byte value passes for offset 2 (4 > 3) but not for offset 3. getIntValue with
        // FORMAT_UINT16 reads those two bytes little-endian.
        if (c.getValue().length > (offset + offsetInBytes + 1)) {
            return c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + offsetInBytes);
        }
        
        return 0;
    }
    
    
    /**
     * Case is ignored, so an upper-case UUID segment still matches the lower-case hex of the
     * prefix.
     */
    public static boolean isUUIDPrefixMatch(String characteristicUuidString, int uuidPrefix) {
        return characteristicUuidString.equalsIgnoreCase(Integer.toHexString(uuidPrefix));
    }
    
    /**
     * Take two byte arrays and merge them.
     * 
     * Each byte of the first array is ORed with the byte at the same index of
     * the second array, where that exists. The result has the size of the larger
     * of the two arrays; bytes past the length of the first array stay zero.
     *  
     * @return The merged array with the size of the largest of the two arrays.
     */
    public static byte[] mergeByteArray(byte[] array1, byte[] array2) {
        final byte[] mergedRead = new byte[Math.max(array1.length, array2.length)];
        
        // Only indices of the first array are copied and ORed; bytes of array2 beyond array1's
        // length are never read.
        for (int b = 0; b < array1.length; b++) {
            mergedRead[b] = array1[b];
            if ((b + 1) <= array2.length) {
                mergedRead[b] |= array2[b];
            }
        }
        
        return mergedRead;
    }
    
    public static String printBoolean(boolean b) {
        return b ? "true" : "false";
    }
    
    /**
     * b1 becomes the low byte and b2 the high byte, so 0x34 and 0x12 give 0x1234. Two 0xFF bytes
     * give 0xFFFF, which the short cast turns into -1. USHORT(byte) masks each byte first so sign
     * bits do not spread.
     */
    public static short MAKE_USHORT(byte b1, byte b2) {
        return (short) (USHORT(b1) & 0xff | USHORT(b2) << 8 & 0xff00);
    }
    
    /**
     * Widens a short to int as unsigned, so -1 becomes 65535.
     */
    public static int USHORT(short s) {
        return s & 0x0000ffff;
    }
    
    public static int USHORT(int i) {
        return i & 0xffff;
    }
    
    public static byte USHORT_LSB(short s) {
        return (byte)(s & 0xff);
    }
    
    /**
     * The arithmetic shift copies the sign bit, but the mask keeps only the high byte.
     */
    public static byte USHORT_MSB(short s) {
        return (byte)((s >> 8) & 0xff);
    }
    
    public static short UCHAR(short c) {
        return (short)(c & 0xff);
    }
    
    public static short UCHAR(byte c) {
        return (short)(c & 0xff);
    }
    
    public static int UBYTE(byte b) {
        return b & 0xff;
    }
    
    public static int UINT(byte i) {
        return i & 0xff;
    }
    
    /**
     * Keeps the 32 bits unsigned in a long, so -1 becomes 4294967295.
     */
    public static long ULONG(int i) {
        return i & 0xffffffffL;
    }
    
    public static long ULONG(byte i) {
        return i & 0xffL;
    }

    public static int USHORT(final byte ushort) {
        return ushort & 0xff;
    }
    
    /**
     * Estimates calories as minutes × factor × whole pounds, with the factor chosen from speed.
     * For example, 60 s at 3 m/s for 70 kg gives about 6.71 mph and factor 0.079. The weight is
     * 154 pounds after truncation, so the result is 1 × 0.079 × 154 ≈ 12.17.
     */
    public static double getCaloriesRunning(int deltaTime, short kg, float speed) {

        // The factor is chosen by speed band in miles per hour and is applied
        // per minute and per pound.
        //
        // mph  factor
        // < 2  .01
        // 2-3  .04
        // 4-9  .079
        // 10-11 .10
        // >= 12 .13
        
        double time_minutes = deltaTime / 60.0;       // We supply speed in m/s, so convert speed to miles per hour for comparison purposes
        // m/s × 3600 gives meters per hour, and dividing by 1609.344 gives mph; 3 m/s becomes
        // 10800 / 1609.344 ≈ 6.71.
        float mph = (float)((speed * 3600.0f) / METERS_PER_MILE);

        // Convert kilograms to pounds for calculation
        short pounds = (short)(kg * 2.20462262); 
        // The factor stays 0 only if mph is NaN, since no comparison then holds.
        float factor = 0.0f;

        // The 4–6 and 6–10 bands share 0.079, so 9.9 mph and 4 mph give the same rate.
        if (mph < 2) factor = 0.01f;
        else if (mph >= 2.0f && mph < 4.0f) factor = 0.04f;
        else if (mph >= 4 && mph < 6) factor = 0.079f;
        else if (mph >= 6 && mph < 10) factor = 0.079f;
        else if (mph >= 10 && mph < 12) factor = 0.10f;
        else if (mph >= 12) factor = 0.13f;

        // Speed affects only the factor; the product is linear in both time and weight.
        double result = time_minutes * factor * pounds;

        return result;
    }
    
    /**
     * Watts × seconds is joules, so dividing by 1000 gives kilojoules, returned directly as the
     * calorie value; 200 W over 60 s gives 12.
     */
    public static float getCaloriesCyclingFromPower(int deltaTime, float watts) {
        return ( (watts*(float)deltaTime) / 1000.0f );
    }
    
    /**
     * Converts mph to m/s exactly (0.44704) and evaluates a cubic-plus-linear per-minute rate. At
     * 20 mph, v = 8.9408, 0.2581v³ + 3.509v ≈ 215.8 and 215.8 / 69.78 ≈ 3.09, so 60 s gives about
     * 3.09.
     */
    public static float getCaloriesCyclingFromSpeed(int deltaTime, float speedInMPH) {
        float deltaCalories;
        float speedMPS = speedInMPH * 0.44704f;
        deltaCalories = 0.2581f * speedMPS * speedMPS * speedMPS;
        deltaCalories = deltaCalories + 3.509f * speedMPS;
        deltaCalories = deltaCalories / 69.78f;
        deltaCalories = deltaCalories * ((float)deltaTime/60);
        return deltaCalories;
    }
    
    public static double kilometersToMiles(double kilometersQuantity) {
        return kilometersQuantity * MILES_PER_KILOMETER;
    }
    public static double metersToFeet(double metersQuantity) {
        return metersQuantity * FEET_PER_METER;
    }
    /**
     * Multiplies by the reciprocal of METERS_PER_MILE, so 1609.344 meters gives 1 mile.
     */
    public static double metersToMiles(double metersQuantity) {
        return metersQuantity * (1 / METERS_PER_MILE);
    }
    public static float poundsToKilograms(float poundsQuantity) {
        return poundsQuantity * KILOGRAMS_PER_POUND;
    }
    public static float kilogramsToPounds(float kilogramsQuantity) {
        return kilogramsQuantity * POUNDS_PER_KILOGRAM;
    }
}
