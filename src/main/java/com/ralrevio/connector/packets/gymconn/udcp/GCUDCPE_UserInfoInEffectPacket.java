/*
 * Marks the user-info-in-effect event, which has no body fields; only its packet type is recorded,
 * and toString names the class.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.common.codecs.Decoder;

public class GCUDCPE_UserInfoInEffectPacket extends GCUDCPE_Packet {

    public GCUDCPE_UserInfoInEffectPacket(final Decoder decoder) {
        super(Type.GCUDCPE_UserInfoInEffectPacket);
    }

    @Override
    public String toString() {
        return "GCUDCPE_UserInfoInEffectPacket]";
    }
}
