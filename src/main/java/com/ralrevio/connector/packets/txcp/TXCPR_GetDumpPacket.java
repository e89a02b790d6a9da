/*
 * Reads the size in bytes that a get-dump reply reports and builds the one-byte get-dump request.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetDumpPacket extends TXCPR_Packet {

    private final long dumpSizeBytes;
    
    public TXCPR_GetDumpPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_GetDumpPacket, rspCode);
        if (success()) {
            // A long holds the whole unsigned 32-bit range without going negative. The -1 set on
            // failure can therefore never be mistaken for a real size.
            this.dumpSizeBytes = decoder.uint32();
        } else {
            this.dumpSizeBytes = -1;
        }
    }

    public long getDumpSizeBytes() {
        return dumpSizeBytes;
    }

    @Override
    public String toString() {
        return "TXCPR_DumpAllStoragePacket [dumpSizeBytes=" + dumpSizeBytes + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte encodeRequest() {
        return TXCP_OpCode.GetDump.getCode();
    }
}
