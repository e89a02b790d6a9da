// Stand-in for the ANT radio SDK class AntPlusBikePowerPcc.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Plugin connection to an ANT+ bike power meter. No power meter is in range of the stand-in radio,
 * so access is never granted and no instance exists.
 */
public abstract class AntPlusBikePowerPcc extends AntPlusCommonPcc {

    /** The page a value was computed from; sources 0, 1, 4, 5 and 6 carry a crank cadence. */
    public enum DataSource {
        POWER_ONLY_DATA, CRANK_TORQUE_DATA, WHEEL_TORQUE_DATA, INITIAL_VALUE_WHEEL_TORQUE_DATA,
        INITIAL_VALUE_CRANK_TORQUE_DATA, CTF_DATA, INITIAL_VALUE_CTF_DATA, INVALID_CTF_CAL_REQ
    }

    public enum CalibrationId {GENERAL_CALIBRATION_SUCCESS, CTF_ZERO_OFFSET}

    public enum CrankLengthSetting {MANUAL_CRANK_LENGTH}

    public enum CrankLengthStatus {DEFAULT_USED, INVALID_CRANK_LENGTH, SET_MANUALLY, SET_AUTOMATICALLY}

    public abstract static class CrankParameters {
        public abstract CrankLengthStatus getCrankLengthStatus();

        public abstract BigDecimal getFullCrankLength();

        public abstract boolean isAutoCrankLengthSupported();
    }

    public static class CalibrationMessage {
        public CalibrationId calibrationId;
        public Integer calibrationData;
        public Integer ctfOffset;
    }

    public interface ICalibrationMessageReceiver {
        void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags,
                CalibrationMessage calibrationMessage);
    }

    public interface ICrankParametersReceiver {
        void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, CrankParameters crankParameters);
    }

    public interface IMeasurementOutputDataReceiver {
        void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags, int numOfDataTypes,
                int dataType, BigDecimal timeStamp, BigDecimal measurementValue);
    }

    public interface IRawCrankTorqueDataReceiver {
        void onNewRawCrankTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long crankTorqueUpdateEventCount,
                long accumulatedCrankTicks, BigDecimal accumulatedCrankPeriod, BigDecimal accumulatedCrankTorque);
    }

    public interface IRawWheelTorqueDataReceiver {
        void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long wheelTorqueUpdateEventCount,
                long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedWheelTorque);
    }

    public interface IRawCtfDataReceiver {
        void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long ctfUpdateEventCount,
                BigDecimal instantaneousSlope, BigDecimal accumulatedTimeStamp, long accumulatedTorqueTicksStamp);
    }

    public interface IRawPowerOnlyDataReceiver {
        void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                int instantaneousPower, long accumulatedPower);
    }

    public interface ICalculatedTorqueReceiver {
        void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedTorque);
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedPower);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                int instantaneousCadence);
    }

    public interface IPedalPowerBalanceReceiver {
        void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator,
                int pedalPowerPercentage);
    }

    public interface IPedalSmoothnessReceiver {
        void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long pedalSmoothnessUpdateEventCount,
                boolean separatePedalSmoothnessSupport, BigDecimal leftOrCombinedPedalSmoothness,
                BigDecimal rightPedalSmoothness);
    }

    public interface ITorqueEffectivenessReceiver {
        void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags,
                long torqueEffectivenessUpdateEventCount, BigDecimal leftTorqueEffectiveness,
                BigDecimal rightTorqueEffectiveness);
    }

    /** The search for the power meter ends without a device; the result comes on the main looper. */
    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        // Never searches and ignores the context, device number and threshold. Once the post runs
        // on the main looper, it always reports USER_CANCELLED with a null pcc and DEAD, and the
        // state receiver is never called. The SDK's requestAccess searches for a meter, can grant
        // access, and returns a PccReleaseHandle, which this void stub does not.
        new Handler(Looper.getMainLooper()).post(
                () -> resultReceiver.onResultReceived(null, RequestAccessResult.USER_CANCELLED, DeviceState.DEAD));
    }

    public abstract boolean requestCrankParameters(IRequestFinishedReceiver requestFinishedReceiver,
            ICrankParametersReceiver crankParametersReceiver);

    public abstract boolean requestManualCalibration(IRequestFinishedReceiver requestFinishedReceiver,
            ICalibrationMessageReceiver calibrationMessageReceiver,
            IMeasurementOutputDataReceiver measurementOutputDataReceiver);

    public abstract boolean requestSetCrankParameters(CrankLengthSetting crankLengthSetting, BigDecimal fullCrankLength,
            IRequestFinishedReceiver requestFinishedReceiver);

    public abstract void subscribeRawCrankTorqueDataEvent(IRawCrankTorqueDataReceiver receiver);

    public abstract void subscribeRawWheelTorqueDataEvent(IRawWheelTorqueDataReceiver receiver);

    public abstract void subscribeRawCtfDataEvent(IRawCtfDataReceiver receiver);

    public abstract void subscribeRawPowerOnlyDataEvent(IRawPowerOnlyDataReceiver receiver);

    public abstract void subscribeCalculatedTorqueEvent(ICalculatedTorqueReceiver receiver);

    public abstract void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver);

    public abstract void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver);

    public abstract void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver receiver);

    public abstract void subscribePedalSmoothnessEvent(IPedalSmoothnessReceiver receiver);

    public abstract void subscribeTorqueEffectivenessEvent(ITorqueEffectivenessReceiver receiver);
}
