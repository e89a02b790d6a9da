/*
 * Extends the ANT sensor model for fitness equipment with the plugin control handle and the
 * equipment details reported on connection. isAntFitnessSensor returns true, so
 * SensorModel.isFitnessSensor treats this sensor as a trainer. cloneConnectionInfo copies only
 * type, number, name and the saved flag. The handle, equipment type, manufacturer and model number
 * are not copied and must be set again for a new connection.
 */
package com.qualario.jetblackpro.utils.sensor.model;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

/**
 * An ANT+ FE-C trainer. The control handle is set once plugin access is granted and is what
 * FEControlANT sends its requests through.
 */
public class AntFitnessSensorModel extends AntSensorModel {

    private AntPlusFitnessEquipmentPcc sensorControl;
    private AntPlusFitnessEquipmentPcc.EquipmentType equipmentType;
    /**
     * manufacturerId and modelNumber stay 0 until their setters run.
     */
    private int manufacturerId;
    private int modelNumber;

    public AntFitnessSensorModel(DeviceType antSensorType, int antDeviceNumber, String displayName) {
        super(antSensorType, antDeviceNumber, displayName);
    }

    /**
     * Null until access is granted.
     */
    public AntPlusCommonPcc getSensorControl() {
        // The handle is returned as the common base type, so callers that need fitness-specific
        // requests must cast it back to AntPlusFitnessEquipmentPcc.
        return sensorControl;
    }

    public void setSensorControl(AntPlusFitnessEquipmentPcc sensorControl) {
        this.sensorControl = sensorControl;
    }

    public void setEquipmentType(AntPlusFitnessEquipmentPcc.EquipmentType equipmentType) {
        this.equipmentType = equipmentType;
    }

    public void setManufacturerId(int manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public void setModelNumber(int modelNumber) {
        this.modelNumber = modelNumber;
    }

    @Override
    public boolean isAntFitnessSensor() {
        return true;
    }

    @Override
    public SensorModel cloneConnectionInfo() {
        AntFitnessSensorModel clone = new AntFitnessSensorModel(getAntSensorType(), getAntDeviceNumber(), getName());
        clone.setSaved(isSaved());
        return clone;
    }
}
