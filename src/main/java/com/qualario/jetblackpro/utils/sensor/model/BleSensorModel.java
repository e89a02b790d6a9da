/*
 * Wraps a Nordic scanner ScanResult as a sensor model. The sensor type is worked out once in the
 * constructor from the advertised 16-bit service UUIDs and then kept, while the name is read from
 * the scan record on every call. sameSensor compares Bluetooth addresses and hands off to
 * WahooSensorModel, so both model kinds agree on the same device. The firmware check sets the
 * revision and fitness flag later, and only the fitness flag affects isFitnessSensor.
 */
package com.qualario.jetblackpro.utils.sensor.model;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.devices.btle.BTLEService;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * A BLE device seen by the plain scanner. Its sensor type comes from the advertised service UUIDs
 * (null when none is known); the firmware check fills in the revision and fitness flag.
 */
public class BleSensorModel extends SensorModel {

    private final ScanResult scanResult;
    private final HardwareConnectorTypes.SensorType sensorType;
    private String firmwareRevision;
    /**
     * This flag alone drives isFitnessSensor; isAntFitnessSensor and isBleFitnessSensor stay false
     * for this class.
     */
    private boolean fitnessEquipment;

    public BleSensorModel(ScanResult scanResult) {
        this.scanResult = scanResult;
        // The scan record is parsed once here, and getSensorType returns this stored value
        // afterwards.
        sensorType = getSensorType(scanResult.getScanRecord());
    }

    /**
     * Same precedence as the connector's own scan: heart rate, then speed and cadence, then power.
     */
    private static HardwareConnectorTypes.SensorType getSensorType(ScanRecord scanRecord) {
        if (scanRecord == null || scanRecord.getServiceUuids() == null)
            return null;
        List<BTLEService.Type> services = new ArrayList<>();
        for (ParcelUuid uuid : scanRecord.getServiceUuids()) {
            // The cast applies to the shifted value before the mask. Shifting the upper 64 bits
            // right by 32 and keeping the low 16 bits yields the 16-bit short code of a UUID built
            // on the Bluetooth base UUID; e.g. 0000180d-0000-1000-8000-00805f9b34fb gives 0x180D.
            services.add(BTLEService.Type.fromCode((int) (uuid.getUuid().getMostSignificantBits() >>> 32) & 0xFFFF));
        }
        // E.g. a device that advertises both the power and the heart rate services is typed
        // HEARTRATE, because this check runs first.
        if (services.contains(BTLEService.Type.HEARTRATE))
            return HardwareConnectorTypes.SensorType.HEARTRATE;
        if (services.contains(BTLEService.Type.CYC_SPEED_CADENCE))
            return HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;
        if (services.contains(BTLEService.Type.CYC_POWER_METER))
            return HardwareConnectorTypes.SensorType.BIKE_POWER;
        // Any other set of services gives null, which SensorModel.getSensorTypeString shows as
        // unknown.
        return null;
    }

    public BluetoothDevice getBluetoothDevice() {
        return scanResult.getDevice();
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public void setFitnessEquipment(boolean fitnessEquipment) {
        this.fitnessEquipment = fitnessEquipment;
    }

    @Override
    public boolean isFitnessSensor() {
        return fitnessEquipment;
    }

    /**
     * The advertised name, else the name the system knows for the device.
     */
    @Override
    public String getName() {
        ScanRecord scanRecord = scanResult.getScanRecord();
        if (scanRecord != null && !TextUtils.isEmpty(scanRecord.getDeviceName())) {
            return scanRecord.getDeviceName();
        }
        // This can be null when the system has no name for the device.
        return scanResult.getDevice().getName();
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.BLE;
    }

    @Override
    public HardwareConnectorTypes.SensorType getSensorType() {
        return sensorType;
    }

    /**
     * Matches by Bluetooth address; a WahooSensorModel of the same device also matches.
     */
    @Override
    public boolean sameSensor(SensorModel sensorModel) {
        // Handing off keeps one address rule for both directions: WahooSensorModel compares this
        // device's address with its own BLE address.
        if (sensorModel instanceof WahooSensorModel)
            return sensorModel.sameSensor(this);
        return sensorModel instanceof BleSensorModel
                && getBluetoothDevice().getAddress().equals(((BleSensorModel) sensorModel).getBluetoothDevice().getAddress());
    }

    @Override
    public SensorModel cloneConnectionInfo() {
        // The clone re-parses the same scan record, so its sensor type matches. Its firmware
        // revision and fitness flag start empty.
        BleSensorModel clone = new BleSensorModel(scanResult);
        clone.setSaved(isSaved());
        return clone;
    }
}
