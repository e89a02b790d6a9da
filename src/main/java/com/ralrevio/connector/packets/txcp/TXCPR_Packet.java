/*
 * Base of every TXCP response packet: it keeps the response code that each subclass reports.
 * create reads the op code byte, then the response code byte. It then hands the same decoder to
 * the subclass matching the op code, which reads the rest of the payload. Subclasses check
 * success() before reading fields that only successful replies carry.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Base class for TXCP_R (response) packets.
 */
public abstract class TXCPR_Packet extends TXCP_Packet {
    
    private final static Logger L = new Logger("TXCPR_Packet");
    
    /**
     * These are the response codes the device puts in the second byte of every reply. Only Success
     * makes success() return true.
     */
    public static enum TXCP_RspCode {
        
        Success(0x01),
        OpCodeNotSupported(0x02),
        InvalidParameter(0x03),
        OperationFailed(0x04),
        BusyPerformingOperation(0x05);
        
        /**
         * The map is filled once when the enum loads, so fromCode is a lookup rather than a scan.
         * getCode's byte widens to an int key, and every listed code is positive, so sign
         * extension leaves the keys unchanged.
         */
        private final static SparseArray<TXCP_RspCode> CODE_LOOKUP = new SparseArray<>();
        static {
            for (TXCP_RspCode itr : TXCP_RspCode.values()) {
                CODE_LOOKUP.put(itr.getCode(), itr);
            }
        }

        private final byte code;
        
        private TXCP_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
        
        /**
         * Returns null for any byte that has no constant, for example 0x00 or 0x06. create treats
         * that as an invalid reply.
         */
        public static TXCP_RspCode fromCode(byte code) {
            return CODE_LOOKUP.get(code);
        }
        
        public boolean success() {
            return (this == Success);
        }
    }
    
    /**
     * Never null when the packet is built through create, which rejects unknown codes first;
     * success() depends on that.
     */
    private final TXCP_RspCode rspCode;
    
    protected TXCPR_Packet(Packet.Type type, TXCP_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    public TXCP_RspCode getRspCode() {
        return rspCode;
    }
    
    public boolean success() {
        return rspCode.success();
    }

    //************************************************************************
    // static Packet Creators
    //************************************************************************
    
    /**
     * When a response packet is received, this routine is called to convert it back to an object - which decodes the data.
     * 
     * @param decoder
     * @return TXCPR_Packet or NULL if op code or rsp code is invalid.
     */
    public static TXCPR_Packet create(Decoder decoder) {
        final TXCP_OpCode opCode;
        final TXCP_RspCode rspCode;
        
        {
            // The op code is the first byte of every reply. It is cast back to a byte to match the
            // byte argument of TXCP_OpCode.fromCode.
            final byte opCodeCode = (byte) decoder.uint8();

            opCode = TXCP_OpCode.fromCode(opCodeCode);
            if (opCode == null) {
                L.e("create invalid op code", opCodeCode);
                return null;
            }
        }

        {
            // The response code always follows the op code. If either code is unknown, the rest of
            // the reply is left unread and null is returned.
            final byte rspCodeCode = (byte) decoder.uint8();
            
            rspCode = TXCP_RspCode.fromCode(rspCodeCode);
            if (rspCode == null) {
                L.e("create invalid rsp code", rspCodeCode);
                return null;
            }
        }

        // Each case passes the decoder on, positioned just past the two header bytes. The
        // decodeRsp variants can themselves return null when an activity type code is unknown.
        switch (opCode) {
        case SetAppConfig:
            return new TXCPR_SetAppConfigPacket(rspCode, decoder);
        case GetAppConfig:
            return new TXCPR_GetAppConfigPacket(rspCode, decoder);
        case ResetAppConfig:
            return new TXCPR_ResetAppConfigPacket(rspCode, decoder);
        case Vibrate:
            return new TXCPR_VibratePacket(rspCode, decoder);
        case GetSummaries:
            return new TXCPR_GetSummariesPacket(rspCode, decoder);
        case EraseActivities:
            return new TXCPR_EraseActivitiesPacket(rspCode, decoder);
        case GetDump:
            return new TXCPR_GetDumpPacket(rspCode, decoder);
        case SetDeviceTime:
            return new TXCPR_SetDeviceTimePacket(rspCode, decoder);
        case GetDeviceTime:
            return new TXCPR_GetDeviceTimePacket(rspCode, decoder);
        case SetActivityType:
            return TXCPR_SetActivityTypePacket.decodeRsp(rspCode, decoder);
        case GetActivityType:
            return TXCPR_GetActivityTypePacket.decodeRsp(rspCode, decoder);
        case GetCurrentSummary:
            return new TXCPR_GetCurrentSummaryPacket(rspCode, decoder);
        case StopActivity:
            return new TXCPR_StopActivityPacket(rspCode, decoder);
        case AbortOperation:
            return new TXCPR_AbortOperationPacket(rspCode, decoder);
        case GetActivity:
            return new TXCPR_GetActivityPacket(rspCode, decoder);
        case SetActivityCalibration:
            return TXCPR_SetActivityCalibrationPacket.decodeRsp(rspCode, decoder);
        case GetActivityCalibration:
            return TXCPR_GetActivityCalibrationPacket.decodeRsp(rspCode, decoder);
        case ResetActivityCalibration:
            return TXCPR_ResetActivityCalibrationPacket.decodeRsp(rspCode, decoder);
        }
        
        // Reached only for an op code constant that has no case above. Adding a TXCP_OpCode
        // constant without a case here makes create throw for it.
        throw new AssertionError("Unexpected op code " + opCode);
    }

}
