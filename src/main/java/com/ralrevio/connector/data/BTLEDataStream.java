/*
 * Static helpers that reduce a byte array to a check value: a 16-bit CRC carried in an int, or an
 * MD5 digest; neither keeps state between calls.
 */
package com.ralrevio.connector.data;

import com.ralrevio.common.codecs.Crc16;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums for data streamed to a device.
 */
public class BTLEDataStream {

    public static int computeCRC16(byte[] data) {
        // A fresh Crc16 is built for each call, so results never carry over from earlier data.
        return new Crc16().addBytes(data).finish();
    }

    /**
     * The 16-byte MD5 digest, sent to the device as one hash chunk.
     */
    public static byte[] computeHash(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new AssertionError(e);
        }
    }

}
