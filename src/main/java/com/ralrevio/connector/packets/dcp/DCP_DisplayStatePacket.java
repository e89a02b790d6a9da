/*
 * Parses a display-state payload: a 16-bit timestamp from bytes 0 and 1, a page index from byte 2,
 * and a 16-bit button bit field from bytes 3 and 4. The payload must hold at least 5 bytes. Button
 * queries test the stored bit field against each button's mask.
 */
package com.ralrevio.connector.packets.dcp;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.connector.packets.Packet;

public class DCP_DisplayStatePacket extends DCP_Packet {

    private final int timestamp;

    private final int pageIndex;

    private final int buttonState;

    public DCP_DisplayStatePacket(byte[] value) {
        super(Packet.Type.DCP_DisplayStatePacket);

        timestamp = Decode.uint16(value[0], value[1]);
        pageIndex = Decode.uint8(value[2]);
        buttonState = Decode.uint16(value[3], value[4]);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * Returns true when any bit of the button's mask is set in the stored bit field.
     */
    public boolean getButtonState(DisplayButtonPosition button) {
        return (button.getMask() & buttonState) > 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Adds one "button:state" pair for each button position.
        for (DisplayButtonPosition button : DisplayButtonPosition.VALUES) {
            sb.append(button);
            sb.append(":");
            sb.append(getButtonState(button));
            sb.append(", ");
        }

        return "DCP_DisplayStatePacket [pageIndex=" + pageIndex + ", buttonState=" + buttonState + ", timestamp=" + timestamp + ", "
                + sb.toString().trim() + "]";
    }

}
