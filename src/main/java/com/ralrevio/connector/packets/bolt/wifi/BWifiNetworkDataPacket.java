/*
 * Carries the state of one wifi network as a flags byte, an id, a six-byte BSSID and a signal
 * level. Rsp.encodeRsp packs the booleans and the security type into single-bit flags. decodeRsp
 * unpacks them with the same FLAG_ constants, reading from just after the opcode. The security
 * type travels as two bits: with SECURE off the network is OPEN, and with SECURE on the WEP bit
 * chooses between WEP and WPA. Construction checks the BSSID length and replaces out-of-range ids
 * with BWifiNetworkNamePacket.CURRENT_NAME_ID.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Data of a single wifi network.
 * Rsp: uint8 OPCODE, uint8 flags, uint8 id, uint8[6] bssid, uint8 level
 */
public abstract class BWifiNetworkDataPacket extends BWifiPacket {

    private static final Logger logger = new Logger("BWifiNetworkDataPacket");

    public static class Rsp extends BWifiNetworkDataPacket {

        private final byte[] bssid;
        private final boolean isConnected;
        private final boolean isSaved;
        private final boolean isAvailable;
        private final boolean hasAuthError;
        private final BoltWifi.BSecurityType securityType;
        private final int level;
        private final int id;

        /**
         * Throws AssertionError if the BSSID is not exactly six bytes, because encodeRsp writes it
         * without a length and decodeRsp reads a fixed six bytes.
         */
        public Rsp(int id,
                   boolean isConnected,
                   boolean isSaved,
                   boolean isAvailable,
                   boolean hasAuthError,
                   BoltWifi.BSecurityType securityType,
                   byte[] bssid,
                   int level) {
            super();

            if (bssid.length != 6) throw new AssertionError("bssid must be length 6");

            // Unsigned so make sure it is positive
            if (id < 0 || id > 255) {
                logger.e("BWifiNetworkDataPacket.Rsp id must be between 0 & 0xFF", id);
                // An id outside one byte, for example 300 or -1, is logged and replaced by
                // CURRENT_NAME_ID (0xFF) rather than failing.
                id = BWifiNetworkNamePacket.CURRENT_NAME_ID;
            }

            this.id = id;
            this.isConnected = isConnected;
            this.isSaved = isSaved;
            this.isAvailable = isAvailable;
            this.securityType = securityType;
            // The array is stored as given, so later changes made by the caller show up here.
            this.bssid = bssid;
            this.level = level;
            this.hasAuthError = hasAuthError;
        }

        /**
         * Example: a connected, saved WEP network sets bits 0, 1, 4 and 5, giving flags 1+2+16+32
         * = 0x33.
         */
        public byte[] encodeRsp() {
            int flags = 0;

            if (isConnected) flags |= FLAG_CONNECTED;
            if (isSaved) flags |= FLAG_SAVED;
            if (isAvailable) flags |= FLAG_AVAILABLE;

            // Any non-open type sets SECURE, and only isWep adds the WEP bit, so every other
            // secure type decodes back as WPA.
            if (!securityType.isOpen()) flags |= FLAG_SECURE;
            if (securityType.isWep()) flags |= FLAG_SECURE_TYPE_WEP;
            if (hasAuthError) flags |= FLAG_AUTH_ERROR;

            final Encoder encoder = new Encoder();
            encoder.uint8(BWifiPacket.OpCode.WIFI_NETWORK_DATA.getCode());
            encoder.uint8(flags);
            encoder.uint8(id);
            encoder.bytes(bssid);
            // Read back as uint8, so a decoded level lies in 0..255.
            encoder.uint8(level);
            return encoder.toByteArray();
        }

        // ------------------------------------------------------------------------------------
        // Getters
        // ------------------------------------------------------------------------------------

        public byte[] getBssid() {
            return bssid;
        }

        public int getId() {
            return id;
        }

        public int getLevel() {
            return level;
        }

        public BoltWifi.BSecurityType getSecurityType() {
            return securityType;
        }

        public boolean isAvailable() {
            return isAvailable;
        }

        public boolean isConnected() {
            return isConnected;
        }

        public boolean isSaved() {
            return isSaved;
        }

        public boolean hasAuthError() {
            return hasAuthError;
        }

        @Override
        public String toString() {
            return "BWifiNetworkDataPacket.Rsp [id=" + id +
                    ", bssid=" + Arrays.toString(bssid) +
                    ", isConnected=" + isConnected +
                    ", isSaved=" + isSaved +
                    ", isAvailable=" + isAvailable +
                    ", hasAuthError=" + hasAuthError +
                    ", securityType=" + securityType +
                    ", level=" + level + "]";
        }
    }

    private BWifiNetworkDataPacket() {
        super(Packet.Type.BWifiNetworkDataPacket);
    }

    /**
     * Bit masks for the flags byte; bits 6 and 7 are neither written nor read here.
     */
    final private static byte FLAG_CONNECTED = 1 << 0;
    final private static byte FLAG_SAVED = 1 << 1;
    final private static byte FLAG_AVAILABLE = 1 << 2;
    final private static byte FLAG_AUTH_ERROR = 1 << 3;
    final private static byte FLAG_SECURE = 1 << 4;
    final private static byte FLAG_SECURE_TYPE_WEP = 1 << 5;


    /**
     * Reads from just after the opcode. The declared type is the base class, but the result is
     * always an Rsp or null.
     */
    public static BWifiNetworkDataPacket decodeRsp(Decoder decoder) {
        try {
            final int flags = decoder.uint8();
            final int id = decoder.uint8();
            final byte[] bssid = decoder.bytes(6);
            final int level = decoder.uint8();

            // flags is 0..255 and each mask is positive, so a non-zero AND means the bit is set.
            final boolean isConnected = (flags & FLAG_CONNECTED) > 0;
            final boolean isSaved = (flags & FLAG_SAVED) > 0;
            final boolean isAvailable = (flags & FLAG_AVAILABLE) > 0;
            final boolean hasAuthError = (flags & FLAG_AUTH_ERROR) > 0;
            final BoltWifi.BSecurityType securityType;
            boolean isSecure = (flags & FLAG_SECURE) > 0;
            boolean isWEP = (flags & FLAG_SECURE_TYPE_WEP) > 0;

            // The WEP bit is ignored unless SECURE is set, so flags 0x20 alone decodes as OPEN.
            if (isSecure) {
                if (isWEP) {
                    securityType = BoltWifi.BSecurityType.WEP;
                } else {
                    securityType = BoltWifi.BSecurityType.WPA;
                }
            } else {
                securityType = BoltWifi.BSecurityType.OPEN;
            }

            // Checked before construction, so a wrong length gives null here rather than the
            // constructor's AssertionError.
            if (bssid.length != 6) {
                logger.e("decodeRsp bssid must be length 6");
                return null;
            }

            return new Rsp(id, isConnected, isSaved, isAvailable, hasAuthError, securityType, bssid, level);
        } catch (Exception e) {
            logger.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }
}
