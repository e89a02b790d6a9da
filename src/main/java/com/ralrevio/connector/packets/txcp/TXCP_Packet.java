/*
 * Root of the control-point packet family: it holds the request op-code table and routes incoming
 * bytes to the response or event decoder. create reads the first byte. If that byte is the
 * response code, the Decoder is left just past it for the response decoder; otherwise it is
 * rewound so the event decoder sees the whole packet. The op-code table is built once, when the
 * enum class loads.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Base class for TICKR X control point packets. Requests start with their op code. Of the
 * packets from the device, a response starts with RESPONSE_CODE followed by the op code it
 * answers, an event starts with its event code; both share one code space.
 */
public abstract class TXCP_Packet extends Packet {

    private static final int RESPONSE_CODE = 0x01;

    /**
     * Request op codes; they follow the event codes None, ActivityStarted and ActivityEnded and
     * the response code in the shared code space.
     */
    public enum TXCP_OpCode {
        SetAppConfig(0x04),
        GetAppConfig(0x05),
        ResetAppConfig(0x06),
        Vibrate(0x07),
        GetSummaries(0x08),
        EraseActivities(0x09),
        GetDump(0x0A),
        SetDeviceTime(0x0B),
        GetDeviceTime(0x0C),
        SetActivityType(0x0D),
        GetActivityType(0x0E),
        GetCurrentSummary(0x0F),
        StopActivity(0x10),
        AbortOperation(0x11),
        GetActivity(0x12),
        SetActivityCalibration(0x13),
        GetActivityCalibration(0x14),
        ResetActivityCalibration(0x15);

        /**
         * Keyed by the code byte widened to int; fromCode widens its byte argument the same way,
         * so the keys match. All codes here are below 0x80, so none are negative.
         */
        private static final SparseArray<TXCP_OpCode> CODE_LOOKUP = new SparseArray<>();
        static {
            for (TXCP_OpCode opCode : values()) {
                CODE_LOOKUP.put(opCode.getCode(), opCode);
            }
        }

        private final byte code;

        TXCP_OpCode(int code) {
            // Narrowed to a byte once, at enum load; getCode returns this stored byte.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Returns null for a byte that matches no constant.
         */
        public static TXCP_OpCode fromCode(byte code) {
            return CODE_LOOKUP.get(code);
        }
    }

    protected TXCP_Packet(Packet.Type type) {
        super(type);
    }

    /**
     * Decodes a packet received from the device: a TXCPR_Packet or a TXCPE_Packet, or null when
     * it cannot be decoded.
     */
    public static Packet create(Decoder decoder) {
        // uint8 reads the byte as 0 to 255, so only the value 0x01 takes the response path; every
        // other first byte goes to the event decoder.
        if (decoder.uint8() == RESPONSE_CODE) {
            return TXCPR_Packet.create(decoder);
        }
        // The first byte is the event code, which TXCPE_Packet reads itself.
        decoder.reset();
        return TXCPE_Packet.create(decoder);
    }

}
