/*
 * Represents the device's reply to END_TRANSFER, with its response code, and builds the three-byte
 * end-transfer request.
 */
package com.ralrevio.connector.packets.dtcp.response;

public class DTCPR_EndTransferPacket extends DTCPR_Packet {

    public DTCPR_EndTransferPacket(byte[] resParams, DTCPR_RspCode rspCode) {
        super(Type.DTCPR_EndTransferPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DTCPR_EndTransferPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Writes the opcode, then unknown1 as a little-endian 16-bit value. For example, 0x1234 gives
     * 0x34, 0x12, and bits above 16 are dropped.
     */
    public static byte[] encodeRequest(final int unknown1) {
        return new byte[] {
                DTCP_OpCode.END_TRANSFER.getCode(),
                (byte)unknown1,
                (byte)(unknown1 >> 8)
        };
    }
}
