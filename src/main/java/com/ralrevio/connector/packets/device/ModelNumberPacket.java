/*
 * Holds the model number as text. A numeric value is converted with String.valueOf, and a decoded
 * one is read with utf8() and trimmed. Both delegate to the string constructor, so getModelNumber
 * returns the stored string.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

@SuppressWarnings("unused")
public class ModelNumberPacket extends Packet {

    private final String mModelNumber;

    public ModelNumberPacket(String modelNumber) {
        super(Type.ModelNumberPacket);
        mModelNumber = modelNumber;
    }

    public ModelNumberPacket(int modelNumber) {
        this(String.valueOf(modelNumber));
    }

    public ModelNumberPacket(Decoder decoder) {
        this(decoder.utf8().trim());
    }

    public String getModelNumber() {
        return mModelNumber;
    }

    @Override
    public String toString() {
        return "ModelNumberPacket [modelNumber=" + mModelNumber + "]";
    }
}
