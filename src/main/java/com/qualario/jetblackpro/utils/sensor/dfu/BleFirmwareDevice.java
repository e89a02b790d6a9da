/*
 * Holds an immutable snapshot of one BLE device for the firmware check list. Every field is set
 * once in the constructor and only read afterwards, so a change of state means building a new
 * instance.
 */
package com.qualario.jetblackpro.utils.sensor.dfu;

/**
 * A BLE device as the firmware check lists it: its address, name, connection state and the
 * firmware version it reported, null until read.
 */
public class BleFirmwareDevice {
    private final String address;
    private final String name;
    /**
     * These are two independent flags, and nothing here stops both from being true at once.
     */
    private final boolean connecting;
    private final boolean connected;
    private final String firmwareVersion;

    public BleFirmwareDevice(String address, String name, boolean connecting, boolean connected, String firmwareVersion) {
        this.address = address;
        this.name = name;
        this.connecting = connecting;
        this.connected = connected;
        this.firmwareVersion = firmwareVersion;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
