// Stand-in for the ANT radio SDK class ChannelId.
package com.dsi.ant.message;

/** Identity of an ANT device: device number, device type and transmission type, in that order. */
public class ChannelId {

    private final int deviceNumber;
    private final int deviceType;
    private final int transmissionType;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType) {
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.transmissionType = transmissionType;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getTransmissionType() {
        return transmissionType;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ChannelId)) return false;
        ChannelId id = (ChannelId) other;
        return deviceNumber == id.deviceNumber && deviceType == id.deviceType && transmissionType == id.transmissionType;
    }

    @Override
    public int hashCode() {
        return (deviceNumber * 31 + deviceType) * 31 + transmissionType;
    }

    @Override
    public String toString() {
        return "ChannelId(" + deviceNumber + ", " + deviceType + ", " + transmissionType + ")";
    }
}
