/*
 * Parses firmware control point messages: the first byte selects an op code and the remaining
 * bytes become the payload for the matching class. Replies to commands go to FCPR_Packet.create,
 * which dispatches again on the op code being answered. Packet responses, self-test info and
 * device info are built by classes in this package. Any op code without a case is logged and
 * yields null, so callers must check the result. The enum also supplies the request op code bytes
 * used by the response classes' encoders.
 */
package com.ralrevio.connector.packets.firmware;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

public abstract class FCP_Packet extends Packet {

    public enum FCP_OpCode {
        NULL                    (0x00),
        RESPONSE                (0x01),
        PACKET_RESPONSE         (0x02),
        INIT_DATA_TRANSFER      (0x03),
        DATA_BLOCK_START        (0x04),
        DATA_PACKET             (0x05),
        DATA_BLOCK_END          (0x06),
        END_TRANSFER            (0x07),
        REBOOT                  (0x08),
        ABORT_PROCEDURE         (0x09),
        ENABLE_DEBUG            (0x0a),
        GET_BOOTLOAD_VERSION    (0x0b),
        DISABLE_DEBUG           (0x0c),
        ENABLE_JTAG             (0x10),
        DISABLE_JTAG            (0x11),
        READ_DEVICE_INFO        (0x20),
        SELF_TEST_COMMAND       (0x30),
        SELF_TEST_INFO          (0x31),
        GOTO_DFU_MODE           (0x80);
        
        /**
         * Maps each op code's byte code back to its constant, filled once by the static block
         * below.
         */
        private static final SparseArray<FCP_OpCode> CODE_LOOKUP = new SparseArray<>();
        
        static {
            for (FCP_OpCode type : values()) {
                CODE_LOOKUP.put(type.getCode(), type);
            }
        }
        
        private final byte code;
        
        private FCP_OpCode(int code) {
            this.code = (byte) code;
        }
        
        public byte getCode() {
            return code;
        }
        
        /**
         * Returns null for a code with no matching entry.
         */
        public static FCP_OpCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    protected final static int WF_WFCP_MAX_PACKET_SIZE = 20;
    
    /**
     * The payload limit holds back 2 of the 20 packet bytes, leaving 18.
     */
    public static final int WF_WFCP_MAX_PACKET_PAYLOAD = WF_WFCP_MAX_PACKET_SIZE - 2;
    
    protected final static int WF_CONTROL_POINT_MAX_PACKET_SIZE = 20;
    
    private final static Logger L = new Logger("FCP_Packet");
    
    protected FCP_Packet(Type type) {
        super(type);
    }

    public static FCP_Packet create(Decoder decoder) {
        FCP_OpCode op_code = FCP_OpCode.fromCode(decoder.uint8());

        // The rest of the decoder is consumed before the op code is checked, so it is drained even
        // when null is returned.
        byte[] payload = decoder.copyRemaining();
        
        if (op_code == null) {
            L.e("create unexpected FCP op code", op_code);
            return null;
        }
        
        switch (op_code) {
        case RESPONSE:
            return FCPR_Packet.create(payload);
        case PACKET_RESPONSE:
            return new FCP_PacketResponsePacket(payload);
        case SELF_TEST_INFO:
            return new FCP_SelfTestInfoPacket(payload);
        case READ_DEVICE_INFO:
            return new FCP_ReadDeviceInfoPacket(payload);
        default:
            L.e("create unexpected FCP op code", op_code);
        }
        
        return null;
    }

    
}
