/*
 * Reuses CrankWheelRevsHelper's revolution handling unchanged and ignores auto-zero detection.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.packets.Packet;

public class CSCM_Helper extends CrankWheelRevsHelper {
    public CSCM_Helper(CharacteristicHelper.Observer observer) {
        super(observer);
    }

    @Override
    protected void onAutoZeroDetected() {
    }

    @Override
    public void processPacket(Packet packet) {
        super.processPacket(packet);
    }
}
