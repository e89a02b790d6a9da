// Stand-in for the ANT radio SDK class ExtendedData.
package com.dsi.ant.message;

/**
 * Extended data after the payload of a received data message: a flag byte, then the channel id
 * (flag 0x80: device number in two bytes, device type, transmission type) and the RSSI (flag 0x40:
 * measurement type, signed value, threshold).
 */
public class ExtendedData {

    private static final int FLAG_CHANNEL_ID = 0x80;
    private static final int FLAG_RSSI = 0x40;
    private static final int MEASUREMENT_TYPE_DBM = 0x20;

    private final byte[] data;

    public ExtendedData(byte[] data) {
        this.data = data;
    }

    public ChannelId getChannelId() {
        if ((data[0] & FLAG_CHANNEL_ID) == 0) return null;
        return new ChannelId((int) MessageUtils.numberFromBytes(data, 1, 2), data[3] & 0x7F, data[4] & 0xFF);
    }

    public Rssi getRssi() {
        if ((data[0] & FLAG_RSSI) == 0) return null;
        int offset = (data[0] & FLAG_CHANNEL_ID) == 0 ? 1 : 5;
        Rssi.RssiMeasurementType type = data[offset] == MEASUREMENT_TYPE_DBM ? Rssi.RssiMeasurementType.DBM : null;
        return new Rssi(type, data[offset + 1]);
    }
}
