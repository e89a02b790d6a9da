/*
 * Carries one network's SSID together with its id. CURRENT_NAME_ID (0xFF) is also the fallback id
 * that BWifiNetworkDataPacket uses for out-of-range ids. Rsp.encodeRsp writes the opcode, the id
 * and the SSID, after shortening the SSID so its bytes fit the given MTU. decodeRsp reads the id
 * and the string from just after the opcode.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Name of a single wifi network.
 * Rsp: uint8 OPCODE, uint8 wifiNetworkId, string networkName
 */
public abstract class BWifiNetworkNamePacket extends BWifiPacket {

    private static final Logger logger = new Logger("BWifiNetworkNamePacket");

    public final static int CURRENT_NAME_ID = 0xFF;

    public static class Rsp extends BWifiNetworkNamePacket {

        private final int id;
        private final String ssid;

        public Rsp(int id,
                   String ssid) {
            super();

            this.id = id;
            this.ssid = ssid;
        }

        /**
         * With mtu 23 the limit is min(17, 255) = 17 bytes; an mtu of 6 or less gives a limit of 0
         * or below, which empties the name.
         */
        public byte[] encodeRsp(int mtu) {

            // The ssid is cut so its encoded bytes fit the MTU minus the packet overhead and the
            // opcode, id and length bytes, and to at most 0xFF bytes
            int maxNameLength = Math.min((mtu-3-3), 0xFF);
            String ssidToEncode = truncateToEncodedLength(ssid, maxNameLength);

            final Encoder encoder = new Encoder();

            encoder.uint8(BWifiPacket.OpCode.WIFI_NETWORK_NAME.getCode()); // 1st byte
            encoder.uint8(id); // 2nd byte
            encoder.string(ssidToEncode); // rest of bytes
            return encoder.toByteArray();
        }

        /**
         * Drops one char at a time from the end, or two when one would split a surrogate pair,
         * until the default-charset byte length fits. For example, a five-letter ASCII name with a
         * limit of 3 keeps its first three letters, and an empty string is returned if nothing
         * fits.
         */
        private static String truncateToEncodedLength(String value, int maxBytes) {
            String result = value;
            while (!result.isEmpty() && result.getBytes().length > maxBytes) {
                int end = result.length() - 1;
                if (end > 0 && Character.isLowSurrogate(result.charAt(end))
                        && Character.isHighSurrogate(result.charAt(end - 1))) {
                    end--;
                }
                result = result.substring(0, end);
            }
            return result;
        }

        // ----------------------------------------------------------
        // Getters
        // ----------------------------------------------------------

        public int getId() {
            return id;
        }

        public String getSsid() {
            return ssid;
        }

        // ----------------------------------------------------------

        @Override
        public String toString() {
            return "BWifiNetworkNamePacket.Rsp [id=" + id +
                    ", ssid=" + ssid + "]";
        }
    }

    private BWifiNetworkNamePacket() { super(Packet.Type.BWifiNetworkNamePacket); }

    /**
     * Returns the base type but always builds an Rsp; a read failure is logged and gives null.
     */
    public static BWifiNetworkNamePacket decodeRsp(Decoder decoder) {
        try {
            final int id = decoder.uint8();
            final String ssid = decoder.string();

            return new Rsp(id, ssid);
        } catch (Exception e) {
            logger.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }
}
