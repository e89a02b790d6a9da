/*
 * Represents the reply to a reset-app-config request, which carries nothing beyond the response
 * code, and builds the one-byte request.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_ResetAppConfigPacket extends TXCPR_Packet {
    
    /**
     * The decoder is left unread because the reply has no payload after the header.
     */
    public TXCPR_ResetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_ResetAppConfigPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_ResetAppConfigPacket [getRspCode()=" + getRspCode() + "]";
    }
    
    public static byte encodeRequest() {
        return TXCP_OpCode.ResetAppConfig.getCode();
    }

}
