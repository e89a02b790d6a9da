/*
 * Models a device found through the ANT+ plugin. Its identity is the pair of ANT device type and
 * device number, and its display name is fixed at construction. getSensorType maps ANT+ profiles
 * onto the connector's sensor types. sameSensor compares the identity pair, and
 * cloneConnectionInfo copies it along with the saved flag. The release handle belongs to a
 * connection and is left out of clones.
 */
package com.qualario.jetblackpro.utils.sensor.model;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.ralrevio.connector.HardwareConnectorTypes;

/**
 * A sensor found by the ANT+ plugin search, identified by its device type and device number.
 */
public class AntSensorModel extends SensorModel {

    private final DeviceType antSensorType;
    private final int antDeviceNumber;
    private final String displayName;
    /**
     * Plugin access handle while a connection is open; closing it releases the sensor.
     */
    private PccReleaseHandle<?> sensorRelease;

    public AntSensorModel(DeviceType antSensorType, int antDeviceNumber, String displayName) {
        this.antSensorType = antSensorType;
        this.antDeviceNumber = antDeviceNumber;
        this.displayName = displayName;
    }

    public DeviceType getAntSensorType() {
        return antSensorType;
    }

    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    public PccReleaseHandle<?> getSensorRelease() {
        return sensorRelease;
    }

    public void setSensorRelease(PccReleaseHandle<?> sensorRelease) {
        this.sensorRelease = sensorRelease;
    }

    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.ANT;
    }

    /**
     * Null for ANT+ profiles the app has no sensor type for.
     */
    @Override
    public HardwareConnectorTypes.SensorType getSensorType() {
        // A null antSensorType would make this switch throw NullPointerException, so the
        // constructor argument must not be null.
        switch (antSensorType) {
            case FITNESS_EQUIPMENT:
                return HardwareConnectorTypes.SensorType.FITNESS_EQUIP;
            case HEARTRATE:
                return HardwareConnectorTypes.SensorType.HEARTRATE;
            case BIKE_POWER:
                return HardwareConnectorTypes.SensorType.BIKE_POWER;
            case BIKE_SPD:
                return HardwareConnectorTypes.SensorType.BIKE_SPEED;
            case BIKE_CADENCE:
                return HardwareConnectorTypes.SensorType.BIKE_CADENCE;
            case BIKE_SPDCAD:
                // The combined speed-and-cadence profile maps to one combined type, not to the
                // separate speed and cadence types.
                return HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;
            default:
                return null;
        }
    }

    @Override
    public boolean sameSensor(SensorModel sensorModel) {
        // This also returns false for null, since instanceof is false for null.
        if (!(sensorModel instanceof AntSensorModel))
            return false;
        AntSensorModel other = (AntSensorModel) sensorModel;
        // Both parts must match, so the same device number under another profile is a different
        // sensor. The display name is not compared. Because the check uses instanceof, an
        // AntFitnessSensorModel and an AntSensorModel with the same pair match each other.
        return antDeviceNumber == other.antDeviceNumber && antSensorType == other.antSensorType;
    }

    @Override
    public SensorModel cloneConnectionInfo() {
        AntSensorModel clone = new AntSensorModel(antSensorType, antDeviceNumber, displayName);
        clone.setSaved(isSaved());
        return clone;
    }
}
