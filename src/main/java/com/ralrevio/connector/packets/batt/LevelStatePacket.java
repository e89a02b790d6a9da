/*
 * Decodes a battery level byte, followed by an optional power state byte, into a packet.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

public class LevelStatePacket extends Packet {

    private final int batteryLevel;
    private final BTLEBatteryPowerState batteryPowerState;
    
    public LevelStatePacket(Decoder decoder) {
        super(Packet.Type.LevelStatePacket);
        // The level is stored as read, with no 0..100 check.
        batteryLevel = decoder.uint8();
        // The power state byte is optional: a one-byte payload gets a default
        // BTLEBatteryPowerState, and a longer payload builds it from the next byte.
        if (decoder.remaining() > 0) {
            batteryPowerState = new BTLEBatteryPowerState((byte) decoder.uint8());    
        } else {
            batteryPowerState = new BTLEBatteryPowerState();
        }
    }

    /**
     * @return the batteryLevel
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * @return the batteryPowerState
     */
    public BTLEBatteryPowerState getBatteryPowerState() {
        return batteryPowerState;
    }

    @Override
    public String toString() {
        return "LevelStatePacket [batteryPowerState=" + batteryPowerState + ", batteryLevel=" + batteryLevel + "]";
    }

}
