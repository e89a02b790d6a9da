/*
 * Decodes the first byte of a control point message into an opcode and dispatches responses to
 * CPMCPSR_Packet, which reads the rest from the same decoder. The opcode enum is shared with the
 * response classes, which use it both to parse replies and to write the first byte of outgoing
 * requests.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Base class for all CPMCPS packets.
 */
public abstract class CPMCPS_Packet extends Packet {

    private static final Logger L = new Logger("CPMCPS_Packet");

    public static enum CPMCPS_OpCode {

        NULL(0x00),
        SET_CUMMULATIVE_VALUE(0x01),
        UPDATE_SENSOR_LOCATION(0x02),
        REQUEST_SUPPORTED_SENSOR_LOCATIONS(0x03),
        SET_CRANK_LENGTH(0x04),
        REQUEST_CRANK_LENGTH(0x05),
        SET_CHAIN_LENGTH(0x06),
        REQUEST_CHAIN_LENGTH(0x07),
        SET_CHAIN_WEIGHT(0x08),
        REQUEST_CHAIN_WEIGHT(0x09),
        SET_SPAN_LENGTH(0x0A),
        REQUEST_SPAN_LENGTH(0x0B),
        START_SENSOR_OFFSET_COMPENSATION(0x0C),
        MASK_CPM_PM_CHARACTERISTIC_CONTENT(0x0D),
        REQUEST_SENSOR_SAMPLING_RATE(0x0E),
        REQUEST_FACTORY_CALIBRATION_DATE(0x0F),
        RESPONSE(0x20),

        ;

        /**
         * Caches values() once so the static block does not make a fresh array copy.
         */
        private static final CPMCPS_OpCode[] values = CPMCPS_OpCode.values();
        private static final SparseArray<CPMCPS_OpCode> CODE_LOOKUP = new SparseArray<>();

        private final byte code;

        private CPMCPS_OpCode(int code) {
            // Narrowed to a byte because outgoing requests write the code straight into a byte
            // buffer.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Returns NULL for any code with no constant, so the switch in create never sees null.
         */
        public static CPMCPS_OpCode fromCode(int code) {
            CPMCPS_OpCode rc = CODE_LOOKUP.get(code);
            return (rc != null) ? rc : NULL;
        }

        static {
            // Depends on values and CODE_LOOKUP being assigned above, since static initializers
            // run in textual order.
            for (CPMCPS_OpCode value : values) {
                CODE_LOOKUP.put(value.getCode(), value);
            }
        }
    }

    protected final static byte CPMCP_RESPONSE_TO_OPCODE_OFFSET = 0;
    protected final static byte CPMCP_RESPONSE_CODE_OFFSET = 1;
    protected final static byte CPMCP_RESPONSE_PARAMETER_OFFSET = 2;
    protected final static byte CPMCP_RESPONSE_WF_ERROR_OFFSET = 2;
    protected final static byte CPMCP_RESPONSE_WF_PARAMS_OFFSET = 3;

    public CPMCPS_Packet(Type type) {
        super(type);
    }

    /**
     * Reads exactly one byte here; for RESPONSE the decoder is left positioned at the echoed
     * request opcode.
     */
    public static CPMCPS_Packet create(Decoder decoder) {
        final CPMCPS_OpCode opCode;

        final int code = decoder.uint8();
        opCode = CPMCPS_OpCode.fromCode(code);

        switch (opCode) {
        case RESPONSE:
            return CPMCPSR_Packet.create(decoder);

        default:
            // Every opcode other than RESPONSE, including known request opcodes, is logged with
            // its raw code and yields null.
            L.e("create unrecognized op code", opCode, code);
            return null;
        }
    }

}
