/*
 * Models a control point response and turns decoded bytes into the matching typed response. The
 * factory reads the echoed request opcode and the response code, then hands the same decoder to a
 * subclass, which reads any further payload. Only three opcodes map to a subclass; any other
 * yields null.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to an Op Code.
 */
public class CPMCPSR_Packet extends CPMCPS_Packet {

    public static enum CPMCPSR_RspCode {
        NULL(0x00),
        /** Success */
        SUCCESS(0x01),
        /** Opcode not supported */
        OPCODE_NOT_SUPPORTED(0x02),
        /** Invalid Parameter */
        INVALID_PARAMETER(0x03),
        OPERATION_FAILED(0x04),
        WF_CALIBRATION_ERROR(0x05),

        ;

        /**
         * Filled once in the static block below, keyed by each constant's code.
         */
        private static SparseArray<CPMCPSR_RspCode> CODE_LOOKUP = new SparseArray<>();

        private final int mCode;

        static {
            // Runs after CODE_LOOKUP is assigned because enum static initializers run in textual
            // order; moving this loop above that field would hit a null map.
            for (CPMCPSR_RspCode value : CPMCPSR_RspCode.values()) {
                CODE_LOOKUP.put(value.getCode(), value);
            }
        }

        private CPMCPSR_RspCode(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        /**
         * An unknown code such as 0x07 falls back to NULL rather than returning null, so callers
         * can always compare or switch on the result.
         */
        public static CPMCPSR_RspCode fromCode(int code) {
            CPMCPSR_RspCode rc = CODE_LOOKUP.get(code);
            return (rc != null) ? rc : NULL;
        }
    }

    private final CPMCPSR_RspCode rspCode;

    public CPMCPSR_RspCode getRspCode() {
        return rspCode;
    }

    public CPMCPSR_Packet(Type type, CPMCPSR_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    /**
     * Anything other than SUCCESS, including NULL for an unrecognized code, counts as failure.
     */
    public boolean success() {
        return (rspCode == CPMCPSR_RspCode.SUCCESS);
    }

    public static CPMCPSR_Packet create(Decoder decoder) {
        final CPMCPS_OpCode opCode;
        final CPMCPSR_RspCode rspCode;
        // The echoed opcode comes first and the response code second; the subclass constructors
        // rely on the decoder already sitting past both bytes.
        opCode = CPMCPS_OpCode.fromCode(decoder.uint8());
        rspCode = CPMCPSR_RspCode.fromCode(decoder.uint8());

        switch (opCode) {
        case START_SENSOR_OFFSET_COMPENSATION:
            return new CPMCPSR_StartSensorOffsetPacket(rspCode, decoder);

        case SET_CRANK_LENGTH:
            return new CPMCPSR_SetCrankLengthPacket(rspCode);

        case REQUEST_CRANK_LENGTH:
            return new CPMCPSR_GetCrankLengthPacket(rspCode, decoder);

        default:
            // Callers must handle null for responses to opcodes without a typed packet here.
            return null;
        }
    }
}
