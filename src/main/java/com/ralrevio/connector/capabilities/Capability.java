/*
 * Declares the base type that capability interfaces extend, an enum naming each capability kind,
 * and the Data contract for timestamped readings. Capability declares no methods itself.
 * Sub-interfaces add listeners and getters, and their Data types extend Capability.Data to supply
 * the reading time as a TimeInstant and in milliseconds.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

public interface Capability {

    /**
     * Constants carry no explicit codes, so any value stored by ordinal() or name() depends on
     * this order and spelling staying unchanged.
     */
    public enum CapabilityType {
        CrankRevs,
        Heartrate,
        WheelRevs,
        FirmwareUpgrade,
        Battery,
        BatteryPercent,
        Rflkt,
        FirmwareDebug,
        BikeTrainer,
        ManualZeroCalibration,
        CrankLength,
        BikeTorque,
        BikePower,
        BikeDeadSpotAngles,
        BikeEnergy,
        BikeExtremeMagnitudes,
        BikePedalPowerBalance,
        BikePedalPowerContribution,
        BikePedalSmoothness,
        BikeTorqueEffectiveness,
        DeviceInfo,
        ConfirmConnection,
        RunStepRate,
        RunSpeed,
        RunDistance,
        RunStride,
        RunSteps,
        RunMotion,
        ActivityDownload,
        RunSmoothness,
        DeviceTap,
        ActivityControl,
        Connection,
        RunCalibration,
        FirmwareVersion,
        Environment,
        Elevation,
        XMotion,
        Gps,
        BoltWifi,
        BoltCfg,
        PressureCapability,
        TemperatureCapability,
        BoltShare,
        BoltWorkout,
        Accelerometer,
        SpinDown,
        Kickr,
        BoltNotif,
        BoltSensor,
        FEMeasurement,
        FEType,
        FEState,
        FEStateName,
        FEProgramName,
        FESensorInput,
        ButtonInput,
        FEUserDataControlPoint,
        GearSelection,
        SaturatedHemoglobin,
        HemoglobinConcentration,
        SpinDownAdvanced,
        BoltFit,
        SessionStateControlPoint,
        GenericSpeed,
        GenericCadence,
        GenericPower,
        GenericGrade,
        ;
    }

    public interface Data {

        public TimeInstant getTime();

        /**
         * Gives the same instant as getTime in milliseconds; CapabilityData derives it from the
         * stored TimeInstant.
         */
        public long getTimeMs();

    }

}
