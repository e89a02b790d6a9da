/*
 * Decodes control-point packets whose first byte is an opcode, and defines the opcode table used
 * by the request encoders in this package. decode reads the opcode and maps it through a lookup
 * built once from the enum values. RESPONSE packets go on to CPMCPWR_Packet.decode, and a few
 * other opcodes build packets from either a copy of the remaining bytes or the decoder itself. Any
 * other opcode is logged and yields null.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class CPMCPW_Packet extends Packet {

    private static final Logger L = new Logger("CPMCPW_Packet");

    /**
     * Opcodes stored as single bytes. The constants are not in code order (0x5B comes before
     * 0x4A), so lookups go through CODE_LOOKUP rather than ordinals.
     */
    public enum CPMCPW_OpCode {

        // @formatter:off
        RESPONSE(0x01),
        RESERVED_02(0x02),
        FACTORY_CALIBRATE(0x03),
        SET_SLOPE(0x04),
        SET_TEMP_SLOPE(0x05),
        ENABLE_ANT_RADIO(0x06),
        ASSIGN_DEVICE_INFO(0x07),
        READ_TEMPERATURE(0x08),
        READ_CALIBRATION(0x09),
        READ_DEVICE_INFO(0x0a),
        SET_DEVICE_CAPABILITIES(0x0b),
        READ_DEVICE_CAPABILITIES(0x0c),
        RESERVED_20(0x20),
        READ_ACCELEROMETER(0x21),

        // ---
        TRAINER_SET_RESISTANCE_MODE(0x40),
        TRAINER_SET_STANDARD_MODE(0x41),
        TRAINER_SET_ERG_MODE(0x42),
        TRAINER_SET_SIM_MODE(0x43),
        TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF(0x44),
        TRAINER_SET_C(0x45),
        TRAINER_SET_GRADE(0x46),
        TRAINER_SET_WIND_SPEED(0x47),
        TRAINER_SET_WHEEL_CIRCUMFERENCE(0x48),
        TRAINER_INIT_SPINDOWN(0x49),
        TRAINER_SET_BRAKE_STRENGTH_FACTOR(0x5B),
        TRAINER_INIT_BRAKE_ON_SPINDOWN(0x5C),
        TRAINER_READ_MODE(0x4A),
        TRAINER_SET_FTP_MODE(0x4B),
        TRAINER_CONNECT_ANT_SENSOR(0x4F),
        TRAINER_TEST_OP(0x50),
        TRAINER_SET_CONTROL_PASSCODE(0x51),
        TRAINER_RESET_CONTROL_PASSCODE(0x52),
        TRAINER_ENABLE_CONTROL(0x53),
        TRAINER_SPINDOWN_RESULT(0x5A),

        // KURT
        KURT_SET_DRIVE_CIRCUMFERENCE(0x80),
        KURT_SET_SPINDOWN_PARAMS(0x81),
        KURT_SET_DRAG_PARAMS(0x82),
        KURT_SET_MOMENT_OF_INERTIA(0x83),
        KURT_SPINDOWN_RESULT(0x8A),
        // ---

        NULL(0xFF);
        // @formatter:on

        private static SparseArray<CPMCPW_OpCode> CODE_LOOKUP = new SparseArray<>();

        /**
         * Cached once, since each values() call returns a new array.
         */
        public static final CPMCPW_OpCode[] VALUES = values();

        static {
            for (CPMCPW_OpCode opCode : VALUES) {
                // Masking turns the signed byte back into 0 to 255. Codes of 0x80 and above, such
                // as 0x8A stored as -118, are keyed as 138 and so match the unsigned value decode
                // reads.
                CODE_LOOKUP.put(opCode.getCode() & 0xFF, opCode);
            }
        }

        /**
         * Unknown codes return NULL (0xFF), never a Java null.
         */
        public static CPMCPW_OpCode fromCode(int code) {
            CPMCPW_OpCode opCode = CODE_LOOKUP.get(code);
            if (opCode != null) {
                return opCode;
            }

            return NULL;
        }

        private final byte code;

        private CPMCPW_OpCode(int code) {
            // The narrowing cast keeps the low 8 bits, so codes of 0x80 and above are stored as
            // negative bytes.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    protected CPMCPW_Packet(Type type) {
        super(type);
    }

    public static CPMCPW_Packet decode(Decoder decoder) {
        int opCodeInt = decoder.uint8();

        CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(opCodeInt);
        // Unknown codes arrive here as NULL and are handled by the default case below.
        if (opCode == null) {
            L.e("decode invalid opCodeCode", opCodeInt);
            return null;
        }

        // The byte-array constructors receive this copy of the payload after the opcode. The
        // Decoder-based constructors read from decoder directly.
        byte[] buff = decoder.copyRemaining();

        switch (opCode) {

            case RESPONSE:
                // The decoder is passed on, so the reply decoder continues from the byte after the
                // opcode.
                return CPMCPWR_Packet.decode(decoder);
            case TRAINER_SPINDOWN_RESULT:
                return new CPMCPW_SpindownResultPacket(buff);
            case TRAINER_SET_GRADE:
                return new CPMCPW_SetGradePacket(buff);
            case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF:
                return new CPMCPW_SetRollingResistancePacket(buff);
            case TRAINER_SET_STANDARD_MODE:
                // Set-mode opcodes that arrive without a RESPONSE opcode are built as reply
                // packets with SUCCESS as the response code.
                return new CPMCPWR_SetModeStdPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
            case TRAINER_SET_SIM_MODE:
                // The sim-mode packet holds no fields, so it takes no decoder.
                return new CPMCPWR_SetModeSimPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS);
            case TRAINER_SET_ERG_MODE:
                return new CPMCPWR_SetModeErgPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
            case TRAINER_SET_RESISTANCE_MODE:
                return new CPMCPWR_SetModeResPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
            case TRAINER_SET_FTP_MODE:
                return new CPMCPWR_SetModeFtpPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);

                // Remaining op codes are not decoded.
            default:
                // This also covers NULL, the result for unknown codes; after logging, the method
                // returns null.
                L.e("create unrecognized op code", opCode);
        }

        return null;
    }

}
