/*
 * Packet that holds only a battery power state, built from the value returned by the decoder's
 * first().
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

public class PowerStatePacket extends Packet {

    private final BTLEBatteryPowerState batteryPowerState;
    
    public PowerStatePacket(Decoder decoder) {
        super(Packet.Type.PowerStatePacket);
        // Unlike LevelStatePacket, there is no fallback to a default state here.
        batteryPowerState = new BTLEBatteryPowerState(decoder.first());
    }

    /**
     * @return the batteryPowerState
     */
    public BTLEBatteryPowerState getBatteryPowerState() {
        return batteryPowerState;
    }

    @Override
    public String toString() {
        return "PowerStatePacket [batteryPowerState=" + batteryPowerState + "]";
    }

}
