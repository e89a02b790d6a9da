/*
 * Connects an ANT+ fitness-equipment sensor through the ANT plugin and copies its readings into
 * the sensor model. connect stores the sensor and requests access. The access-result receiver then
 * stores the plugin control, notifies the listener and subscribes to identification, general data,
 * settings and battery events. The equipment-state receiver adds a bike or trainer data
 * subscription, depending on the reported equipment type. Every receiver writes into the one
 * shared sensor field. disconnect closes the release handle, and the device-state receiver reports
 * the disconnection when the plugin closes or fails.
 */
package com.qualario.jetblackpro.utils.sensor.antconnection;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.qualario.jetblackpro.utils.sensor.connector.SensorConnectionError;
import com.qualario.jetblackpro.utils.sensor.model.AntFitnessSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.AntSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.ralrevio.connector.capabilities.Battery;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntFitnessConnection extends AntConnection {

    public AntFitnessConnection(Context ctx, AntConnectionListener listener) {
        super(ctx, listener);
    }

    /**
     * The sensor that every receiver writes to. connect sets it before requesting access, so one
     * connection tracks one sensor at a time and a later connect replaces it. Only disconnect
     * clears it, and only when no release handle exists.
     */
    private AntFitnessSensorModel sensor;
    /**
     * Receives the outcome of the access request made in connect. DEPENDENCY_NOT_INSTALLED and
     * USER_CANCELLED map to matching errors, and any other non-success code maps to OTHER_FAILURE.
     */
    private AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> antFitnessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc>() {
        @Override
        public void onResultReceived(AntPlusFitnessEquipmentPcc result,
                                     RequestAccessResult resultCode,
                                     DeviceState initialDeviceState) {
            switch (resultCode) {
                case SUCCESS:
                    // The control must be stored first, because both subscribe methods read it
                    // from the sensor and do nothing without it.
                    sensor.setSensorControl(result);
                    listener.onConnected(sensor);
                    subscribeToManufacturerIdentificationEvents();
                    subscribeToANTFitnessEvents();
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    listener.onConnectError(sensor, SensorConnectionError.DEPENDENCY_NOT_INSTALLED);
                    break;
                case USER_CANCELLED:
                    listener.onConnectError(sensor, SensorConnectionError.USER_CANCELLED);
                    break;
                default:
                    listener.onConnectError(sensor, SensorConnectionError.OTHER_FAILURE);
                    break;
            }
        }
    };
    private AntPluginPcc.IDeviceStateChangeReceiver antFitnessStateChanged = new AntPluginPcc.IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(DeviceState newDeviceState) {
            // Any state other than these three is ignored, so only closing or failure reports a
            // disconnection.
            switch (newDeviceState) {
                case CLOSED:
                case UNRECOGNIZED:
                case DEAD:
                    // This also fires after disconnect() closes the handle, which keeps the sensor
                    // field set for it.
                    sensor.setConnectState(SensorModel.ConnectState.DISCONNECTED);
                    listener.onDisconnected(sensor);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Runs for each equipment-state report. It records the equipment type and, for BIKE or
     * TRAINER, subscribes the matching cadence and power receiver on the stored control; other
     * types get no extra subscription.
     */
    private AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver antFitnessStateReceiver = new AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver() {
        @Override
        public void onNewFitnessEquipmentState(long estTimestamp,
                                               EnumSet<EventFlag> eventFlags,
                                               AntPlusFitnessEquipmentPcc.EquipmentType equipmentType,
                                               AntPlusFitnessEquipmentPcc.EquipmentState equipmentState) {
            sensor.setEquipmentType(equipmentType);
            switch (equipmentType) {
                case BIKE:
                    // A null control fails this instanceof check, so a state report that arrives
                    // before the control is stored subscribes nothing.
                    if (sensor.getSensorControl() instanceof AntPlusFitnessEquipmentPcc) {
                        ((AntPlusFitnessEquipmentPcc)sensor.getSensorControl()).getBikeMethods().subscribeBikeDataEvent(new AntPlusFitnessEquipmentPcc.IBikeDataReceiver() {
                            @Override
                            public void onNewBikeData(long estTimestamp, EnumSet<EventFlag> eventFlags, int instantaneousCadence, int instantaneousPower) {
                                // A negative value is not stored, so the sensor keeps its previous
                                // reading; the listener is still notified.
                                if (instantaneousCadence>=0) {
                                    sensor.setCadence(instantaneousCadence);
                                }
                                if (instantaneousPower >= 0) {
                                    sensor.setPower(instantaneousPower);
                                }
                                listener.onAntDataChanged(sensor);
                            }
                        });
                    }
                    break;
                case TRAINER:
                    if (sensor.getSensorControl() instanceof AntPlusFitnessEquipmentPcc) {
                        ((AntPlusFitnessEquipmentPcc)sensor.getSensorControl()).getTrainerMethods().subscribeRawTrainerDataEvent(new AntPlusFitnessEquipmentPcc.IRawTrainerDataReceiver() {
                            @Override
                            public void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long timestampOfLastEvent, int instantaneousCadence, int instantaneousPower, long accumulatedPower) {
                                if (instantaneousCadence>=0) {
                                    sensor.setCadence(instantaneousCadence);
                                }
                                if (instantaneousPower>=0) {
                                    sensor.setPower(instantaneousPower);
                                }
                                listener.onAntDataChanged(sensor);
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * Subscribes general data, settings and battery events on the stored control. It does nothing
     * unless that control is a fitness-equipment plugin.
     */
    private void subscribeToANTFitnessEvents() {
        if (sensor.getSensorControl() instanceof AntPlusFitnessEquipmentPcc) {
            ((AntPlusFitnessEquipmentPcc)sensor.getSensorControl()).subscribeGeneralFitnessEquipmentDataEvent(new AntPlusFitnessEquipmentPcc.IGeneralFitnessEquipmentDataReceiver() {
                @Override
                public void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime, long distance, BigDecimal instantaneousSpeed, boolean virtualSpeedFlag, int heartRate, AntPlusFitnessEquipmentPcc.HeartRateDataSource heartRateDataSource) {
                    // instantaneousSpeed is in meters per second
                    float speedMps = instantaneousSpeed.floatValue();
                    // Speed, distance and heart rate are checked separately, so a negative one is
                    // skipped while the others are still stored.
                    if (speedMps>=0) {
                        sensor.setSpeedMetOnSecond(speedMps);
                    }
                    if (distance>=0) {
                        sensor.setDistanceMet(distance);
                    }
                    if (heartRate>=0) {
                        sensor.setHeartRate(heartRate);
                    }
                    listener.onAntDataChanged(sensor);
                }
            });
            ((AntPlusFitnessEquipmentPcc)sensor.getSensorControl()).subscribeGeneralSettingsEvent(new AntPlusFitnessEquipmentPcc.IGeneralSettingsReceiver() {
                @Override
                public void onNewGeneralSettings(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cycleLength, BigDecimal incline, int resistanceLevel) {
                    // Resistance is stored with no range check; cycle length and incline are not
                    // used.
                    sensor.setResistance(resistanceLevel);
                    listener.onAntDataChanged(sensor);
                }
            });

            // Battery status is a common plugin event, so it is subscribed without the cast.
            sensor.getSensorControl().subscribeBatteryStatusEvent(new AntPlusCommonPcc.IBatteryStatusReceiver() {
                @Override
                public void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime, BigDecimal batteryVoltage, BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution, int numberOfBatteries, int batteryIdentifier) {
                    // NEW, GOOD and OK all become GOOD, and INVALID and UNRECOGNIZED become
                    // UNKNOWN. Any other status leaves the level unchanged. No listener call
                    // follows this receiver.
                    switch (batteryStatus) {
                        case NEW:
                        case GOOD:
                        case OK:
                            sensor.setBatteryLevel(Battery.BatteryLevel.GOOD);
                            break;
                        case CRITICAL:
                            sensor.setBatteryLevel(Battery.BatteryLevel.CRITICAL);
                            break;
                        case LOW:
                            sensor.setBatteryLevel(Battery.BatteryLevel.LOW);
                            break;
                        case INVALID:
                        case UNRECOGNIZED:
                            sensor.setBatteryLevel(Battery.BatteryLevel.UNKNOWN);
                            break;
                        default:
                            break;
                    }
                }
            });

        }
    }

    /**
     * Subscribes manufacturer and model identification on any non-null control; the hardware
     * revision is not stored.
     */
    private void subscribeToManufacturerIdentificationEvents() {
        if (sensor.getSensorControl() != null) {
            sensor.getSensorControl().subscribeManufacturerIdentificationEvent(new AntPlusCommonPcc.IManufacturerIdentificationReceiver() {
                @Override
                public void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision, int manufacturerID, int modelNumber) {
                    sensor.setManufacturerId(manufacturerID);
                    sensor.setModelNumber(modelNumber);
                    listener.onAntDataChanged(sensor);
                }
            });
        }
    }

    /**
     * Any model that is not a fitness sensor is ignored, with no listener call. onConnecting fires
     * before the request, and the result arrives later through antFitnessResultReceiver.
     */
    public void connect(SensorModel sensor) {
        if (sensor instanceof AntFitnessSensorModel) {
            listener.onConnecting(sensor);
            // This field is stored before the request because all three receivers passed to it
            // read the field when the plugin calls back.
            this.sensor = (AntFitnessSensorModel)sensor;
            PccReleaseHandle<AntPlusFitnessEquipmentPcc> releaseHandle = AntPlusFitnessEquipmentPcc.requestNewOpenAccess(
                    ctx, this.sensor.getAntDeviceNumber(), 0,
                    antFitnessResultReceiver, antFitnessStateChanged, antFitnessStateReceiver);
            // The handle is kept on the sensor so that disconnect can close it and end the plugin
            // access.
            this.sensor.setSensorRelease(releaseHandle);
        }
    }

    /**
     * Any model that is not a fitness sensor is ignored. onDisconnecting always fires before the
     * handle is looked up.
     */
    public void disconnect(SensorModel sensor) {
        if (sensor instanceof AntFitnessSensorModel) {
            listener.onDisconnecting(sensor);
            AntSensorModel antSensor = (AntSensorModel)sensor;
            PccReleaseHandle releaseHandle = antSensor.getSensorRelease();
            // The handle is cleared before it is closed, so a second disconnect finds none and
            // reports onDisconnected at once instead of closing again.
            antSensor.setSensorRelease(null);
            // With a handle, onDisconnected comes from the state-change receiver once the plugin
            // reports CLOSED, so the sensor field is kept for it.
            if (releaseHandle != null) {
                releaseHandle.close();
            } else {
                this.sensor = null;
                listener.onDisconnected(sensor);
            }
        }
    }
}
