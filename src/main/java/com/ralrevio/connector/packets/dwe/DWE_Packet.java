/*
 * Holds one pressure and temperature reading, where either value may be absent. It is built
 * directly from values with a timestamp, or decoded from a byte stream. Decoding reads a flags
 * byte, then a 24-bit pressure only if bit 0 is set, then a 16-bit temperature only if bit 1 is
 * set, in that order. An absent quantity stays null.
 */
package com.ralrevio.connector.packets.dwe;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class DWE_Packet extends Packet {
    
    private final Double pressureNpM2;
    
    private final Double temperatureDegC;
    
    public DWE_Packet(long timestamp, Double pressureNpM2, Double temperatureDegC) {
        super(Packet.Type.DWE_Packet, timestamp);
        this.pressureNpM2 = pressureNpM2;
        this.temperatureDegC = temperatureDegC;
    }
    
    public DWE_Packet(Decoder decoder) {
        super(Packet.Type.DWE_Packet);
        
        int flags = decoder.uint8();    // bit 0 - pressure present; bit 1 - temperature present
        boolean pressureType = (flags & 0x01) > 0;
        boolean tempType = (flags & 0x02) > 0;

        // Raw pressure is in hundredths, so a raw 101325 yields 1013.25.
        if (pressureType)
            pressureNpM2 = ((float) decoder.uint24()) / 100.0;
        else
            pressureNpM2 = null;
        
        if (tempType) {
            int temperature = decoder.uint16();
            // Raw values above 12700 have 25600 subtracted to give negatives. For example, raw
            // 2550 gives 25.50, while raw 13000 becomes -12600 and so -126.00.
            if (temperature > 12700) {
                temperature -= 25600;
            }
            temperatureDegC = ((float) temperature) / 100.0;
        } else
            temperatureDegC = null;
    }
    
    /**
     * @return the pressureNpM2 in Newtons per meter-squared. null means pressure was not present.
     */
    public Double getPressure() {
        return pressureNpM2;
    }

    /**
     * @return the temperatureDegC in degrees Celsius. null means temperature was not present.
     */
    public Double getTemperature() {
        return temperatureDegC;
    }
    
    @Override
    public String toString() {
        return "DWE_Packet [pressure=" + pressureNpM2 
                + ", temperature=" + temperatureDegC + "]";
    }
}
