/*
 * Represents a weight scale control point packet by handing that type tag to the Packet base
 * constructor.
 */
package com.ralrevio.connector.packets.weight;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class WeightScaleControlPointPacket extends Packet {

    public WeightScaleControlPointPacket(Decoder dec) {
        super(Type.WeightScaleControlPointPacket);
    }

}
