/*
 * A mutable holder for one sensor connection choice, with its connection parameters, sensor and
 * network types, live connection, name, numeric type and ANT+ device type. It implements Android's
 * Checkable so a list UI can tick, untick or toggle the entry with setChecked, isChecked and
 * toggle, all backed by a single boolean. No field is checked or derived here: each getter returns
 * what was last set, and toString prints every field for debugging.
 */
package com.qualario.jetblackpro.models;

import android.widget.Checkable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

public class SensorConnectModel implements Checkable {
    private ConnectionParams connectionParams;
    private HardwareConnectorTypes.SensorType sensorType;

    private HardwareConnectorTypes.NetworkType networkType;
    private SensorConnection sensorConnection;
    private String name;
    /**
     * A plain int that is independent of sensorType and deviceType; nothing here keeps it
     * consistent with them.
     */
    private int type;
    private DeviceType deviceType;
    /**
     * Starts false and changes only through setChecked or toggle.
     */
    private boolean checked;

    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    public void setConnectionParams(ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
    }

    public HardwareConnectorTypes.SensorType getSensorType() {
        return sensorType;
    }

    public void setSensorType(HardwareConnectorTypes.SensorType sensorType) {
        this.sensorType = sensorType;
    }

    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return networkType;
    }

    public void setNetworkType(HardwareConnectorTypes.NetworkType networkType) {
        this.networkType = networkType;
    }

    public SensorConnection getSensorConnection() {
        return sensorConnection;
    }

    public void setSensorConnection(SensorConnection sensorConnection) {
        this.sensorConnection = sensorConnection;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        this.checked = !this.checked;
    }

    @Override
    public String toString() {
        return "SensorConnectModel{" +
                "connectionParams=" + connectionParams +
                ", sensorType=" + sensorType +
                ", networkType=" + networkType +
                ", sensorConnection=" + sensorConnection +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", deviceType=" + deviceType +
                ", checked=" + checked +
                '}';
    }
}
