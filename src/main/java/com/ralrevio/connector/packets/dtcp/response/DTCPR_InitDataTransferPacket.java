/*
 * Represents the device's reply to INIT_DATA_TRANSFER and builds the seven-byte request that
 * announces a transfer by giving the payload's length and CRC16.
 */
package com.ralrevio.connector.packets.dtcp.response;

import com.ralrevio.connector.data.BTLEDataStream;

public class DTCPR_InitDataTransferPacket extends DTCPR_Packet {

    public DTCPR_InitDataTransferPacket(byte[] resParams, DTCPR_RspCode rspCode) {
        super(Type.DTCPR_InitDataTransferPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DTCPR_InitDataTransferPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * data must be non-null. Layout: opcode, constant 0x01, length low byte, length high byte, CRC
     * low byte, CRC high byte, then the value 2. For a 300-byte payload, the length bytes are
     * 0x2C, 0x01. Lengths above 65535 lose their high bits.
     */
    public static byte[] encodeRequest(final byte[] data) {
        final int crc = BTLEDataStream.computeCRC16(data);
        final int fwigUnknown = 2;
        return new byte[] {
                DTCP_OpCode.INIT_DATA_TRANSFER.getCode(),
                0x01,
                (byte) (data.length & 0xFF),
                (byte) ((data.length >> 8) & 0xFF),
                (byte) (crc),
                (byte) (crc >> 8),
                (byte) fwigUnknown
        };
    }
}
