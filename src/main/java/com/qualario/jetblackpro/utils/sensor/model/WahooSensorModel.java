/*
 * Holds what the app keeps for each connector sensor: the ConnectionParams it was built from,
 * which fix its identity and name, plus handles and data attached later. Nothing is attached at
 * construction. Until the raw connection is set, isFitnessEquipment is false and the base sensor
 * type is reported. Until a packet parser is set, the has-methods fall back to SensorModel's
 * flags. cloneConnectionInfo keeps only the params and the saved flag.
 */
package com.qualario.jetblackpro.utils.sensor.model;

import com.qualario.jetblackpro.utils.sensor.bluetoothfitnessconnection.BleRawConnection;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FtmsPacketUtil;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sensor reached through the Wahoo HardwareConnector. A BLE sensor whose raw GATT connection
 * finds the FTMS or JBCS service is a smart trainer: it then reports FITNESS_EQUIP as its type,
 * and the fields of the last FTMS indoor-bike packet decide which readings it has.
 */
public class WahooSensorModel extends SensorModel {

    private final ConnectionParams connectionParams;
    private SensorConnection sensorConnection;
    private BleRawConnection bleConnection;
    /**
     * This stays null until set, and while it is null the has-methods rely only on the base flags.
     */
    private FtmsPacketUtil fmtpBLEPacketUtil;
    /**
     * Both limits stay 0 until their setters run.
     */
    private int minResistance;
    private int maxResistance;
    private String firmwareRevision;
    private String firmwareSupportedDevice;
    /**
     * This list lasts as long as the model and is not copied by cloneConnectionInfo. getHRMs
     * returns the live list, so callers' changes show up here.
     */
    private final List<HeartRateInSmartTrainer> hrms = new ArrayList<>();

    public WahooSensorModel(ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
    }

    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    public SensorConnection getSensorConnection() {
        return sensorConnection;
    }

    public void setSensorConnection(SensorConnection sensorConnection) {
        this.sensorConnection = sensorConnection;
    }

    public BleRawConnection getBleConnection() {
        return bleConnection;
    }

    public void setBleConnection(BleRawConnection bleConnection) {
        this.bleConnection = bleConnection;
    }

    /**
     * Only the sensor types the app has a use for; others, such as GPS or internal sensors, are
     * not listed.
     */
    public boolean isAcceptSensorType() {
        // This uses the params' type rather than getSensorType, so a trainer first listed as, say,
        // BIKE_POWER is accepted as that type before its raw connection turns it into
        // FITNESS_EQUIP.
        switch (connectionParams.getSensorType()) {
            case FITNESS_EQUIP:
            case BIKE_POWER:
            case BIKE_SPEED:
            case BIKE_CADENCE:
            case BIKE_SPEED_CADENCE:
            case HEARTRATE:
                return true;
            default:
                return false;
        }
    }

    /**
     * True once the raw connection has found the FTMS service (it then has an equipment type) or
     * the JBCS service.
     */
    public boolean isFitnessEquipment() {
        // The null check comes first, so a non-BLE sensor or one not yet connected is never
        // fitness equipment.
        return bleConnection != null && (bleConnection.getEquipmentType() != null || bleConnection.hasJBCSService());
    }

    @Override
    public boolean isBleFitnessSensor() {
        return isFitnessEquipment();
    }

    public void setFmtpBLEPacketUtil(FtmsPacketUtil fmtpBLEPacketUtil) {
        this.fmtpBLEPacketUtil = fmtpBLEPacketUtil;
    }

    public int getMinResistance() {
        return minResistance;
    }

    public void setMinResistance(int minResistance) {
        this.minResistance = minResistance;
    }

    public int getMaxResistance() {
        return maxResistance;
    }

    public void setMaxResistance(int maxResistance) {
        this.maxResistance = maxResistance;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    /**
     * The model number the device reports; it is the "device" key of its entry in the firmware
     * list. Null until read.
     */
    public String getFirmwareSupportedDevice() {
        return firmwareSupportedDevice;
    }

    public void setFirmwareSupportedDevice(String firmwareSupportedDevice) {
        this.firmwareSupportedDevice = firmwareSupportedDevice;
    }

    /**
     * Null for sensors not reached over BLE.
     */
    public String getBluetoothAddress() {
        if (connectionParams instanceof BTLEConnectionParams)
            return ((BTLEConnectionParams) connectionParams).getBluetoothDevice().getAddress();
        return null;
    }

    public List<HeartRateInSmartTrainer> getHRMs() {
        return hrms;
    }

    /**
     * A monitor already listed (same address) takes the new name, protocol and connection state;
     * its isConnecting flag is kept.
     */
    public void addOrUpdateHRM(HeartRateInSmartTrainer hrm) {
        for (HeartRateInSmartTrainer listed : hrms) {
            // Arrays.equals compares content, so separate objects with equal address bytes count
            // as the same monitor; two null addresses also match.
            if (Arrays.equals(listed.address, hrm.address)) {
                listed.name = hrm.name;
                listed.protocolType = hrm.protocolType;
                listed.isConnected = hrm.isConnected;
                return;
            }
        }
        // The list keeps first-seen order, and entries are never removed here.
        hrms.add(hrm);
    }

    @Override
    public String getName() {
        return connectionParams.getName();
    }

    @Override
    public ProtocolType getProtocolType() {
        switch (connectionParams.getNetworkType()) {
            case ANT:
            // Both ANT variants map to ANT, and every other network type counts as BLE.
            case ANT_SHIMANO:
                return ProtocolType.ANT;
            default:
                return ProtocolType.BLE;
        }
    }

    @Override
    public HardwareConnectorTypes.SensorType getSensorType() {
        // E.g. a sensor whose params say BIKE_POWER, but whose raw connection found FTMS, reports
        // FITNESS_EQUIP.
        return isFitnessEquipment() ? HardwareConnectorTypes.SensorType.FITNESS_EQUIP : connectionParams.getSensorType();
    }

    @Override
    public boolean hasHeartRate() {
        // Needs a value set through setHeartRate and, once a parser is attached, the heart rate
        // field of the last packet; e.g. a packet without heart rate hides an earlier value. The
        // four methods below follow the same rule for their own fields.
        return super.hasHeartRate() && (fmtpBLEPacketUtil == null || fmtpBLEPacketUtil.getHasHeartRate());
    }

    @Override
    public boolean hasCadence() {
        return super.hasCadence() && (fmtpBLEPacketUtil == null || fmtpBLEPacketUtil.getHasCadence());
    }

    @Override
    public boolean hasPower() {
        return super.hasPower() && (fmtpBLEPacketUtil == null || fmtpBLEPacketUtil.getHasPower());
    }

    @Override
    public boolean hasSpeed() {
        return super.hasSpeed() && (fmtpBLEPacketUtil == null || fmtpBLEPacketUtil.getHasSpeed());
    }

    @Override
    public boolean hasDistance() {
        return super.hasDistance() && (fmtpBLEPacketUtil == null || fmtpBLEPacketUtil.getHasDistance());
    }

    /**
     * Wahoo models match on their connection params; a BleSensorModel matches by Bluetooth
     * address.
     */
    @Override
    public boolean sameSensor(SensorModel sensorModel) {
        if (sensorModel instanceof WahooSensorModel)
            return connectionParams.equals(((WahooSensorModel) sensorModel).connectionParams);
        if (sensorModel instanceof BleSensorModel)
            return ((BleSensorModel) sensorModel).getBluetoothDevice().getAddress().equals(getBluetoothAddress());
        return false;
    }

    @Override
    public SensorModel cloneConnectionInfo() {
        // The clone shares the same params object, so sameSensor still matches the source model.
        // Connections, parser, firmware data, resistance limits and HRMs are not carried over.
        WahooSensorModel clone = new WahooSensorModel(connectionParams);
        clone.setSaved(isSaved());
        return clone;
    }
}
