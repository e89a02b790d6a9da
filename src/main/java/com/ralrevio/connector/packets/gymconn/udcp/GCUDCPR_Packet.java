/*
 * Decodes a response frame after its type byte has been consumed. It reads an opcode byte and a
 * response-code byte and rejects unknown values of either. It then picks the subclass for the
 * opcode and hands it the decoder to read the rest. Each subclass stores the shared response code
 * here, and success() is true only for SUCCESS.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;

public abstract class GCUDCPR_Packet extends GCUDCP_Packet {

    private final GCUDCP_RspCode rspCode;

    protected GCUDCPR_Packet(Type type, GCUDCP_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    public GCUDCP_RspCode getRspCode() {
        return rspCode;
    }

    /**
     * create never passes a null rspCode, so packets built there can call this directly.
     */
    public boolean success() {
        return rspCode.success();
    }

    public static GCUDCPR_Packet create(Decoder decoder) throws PacketDecodingError {
        int gcpCodeCode = decoder.uint8();
        GCUDCP_OpCode gcpCode = GCUDCP_OpCode.fromCode(gcpCodeCode);
        if (gcpCode == null) {
            throw new PacketDecodingError("GCUDCPR_Packet invalid GCUDCP_OpCode " + gcpCodeCode);
        }

        int rspCodeCode = decoder.uint8();
        GCUDCP_RspCode rspCode = GCUDCP_RspCode.fromCode(rspCodeCode);
        if (rspCode == null) {
            throw new PacketDecodingError("GCUDCPR_Packet invalid GCUDCP_RspCode " + rspCodeCode);
        }

        // The five upload opcodes share one class, which switches on the opcode again to pick its
        // body layout. The two issues-fetch opcodes read no further bytes.
        switch (gcpCode) {
            case NONE:
                throw new PacketDecodingError("GCUDCPR_Packet unexpected opCode " + gcpCode);
            case UPDATE_USER_INFO:
            	return new GCUDCPR_UserDataInputPacket(rspCode, decoder);
            case REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS:
            	return new GCUDCPR_RequestSupportedWorkoutPacket(rspCode, decoder);
            case BEGIN_UPLOAD:
            case SEND_UPLOAD_CHUNK:
            case FINISH_UPLOAD:
            case CANCEL_UPLOAD:
            case REQUEST_UPLOAD_PROCESSING_STATUS:
            	return new GCUDCPR_ItemUploadPacket(gcpCode, rspCode, decoder);
            case BEGIN_UPLOAD_ISSUES_FETCH:
            case CANCEL_UPLOAD_ISSUES_FETCH:
            	return new GCUDCPR_UploadIssuesPacket(rspCode);
            // Every current GCUDCP_OpCode has a case above, so this is reached only if a value is
            // added to the enum without a case here.
            default:
                throw new AssertionError(gcpCode.name());
        }
    }

    /**
     * fromCode returns null for bytes outside 0x00 to 0x04, which create rejects; NONE (0x00)
     * decodes but does not count as success.
     */
    public enum GCUDCP_RspCode {
        NONE                              (0x00),
        SUCCESS                           (0x01),
        OP_CODE_NOT_SUPPORTED             (0x02),
        INVALID_PARAMETER                 (0x03),
        OPERATION_FAILED                  (0x04);

        private static final SparseArray<GCUDCP_RspCode> CODE_LOOKUP = new SparseArray<GCUDCP_RspCode>();
        
        static {
            for (GCUDCP_RspCode RspCode : GCUDCP_RspCode.values()) {
                CODE_LOOKUP.put(RspCode.getCode(), RspCode);
            }
        }

        private final int code;

        private GCUDCP_RspCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        public static GCUDCP_RspCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
}
