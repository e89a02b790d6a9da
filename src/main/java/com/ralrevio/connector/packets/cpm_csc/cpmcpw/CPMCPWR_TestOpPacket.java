/*
 * Represents the reply to a test operation, which holds only a response code. The request is the
 * single opcode byte, returned as a byte rather than an array.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

public class CPMCPWR_TestOpPacket extends CPMCPWR_Packet {

    public CPMCPWR_TestOpPacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_TestOpPacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_TestOpPacket [" + getRspCode() + "]";
    }

    public static byte encodeRequest() {
        return (byte) CPMCPW_Packet.CPMCPW_OpCode.TRAINER_TEST_OP.getCode();
    }
}
