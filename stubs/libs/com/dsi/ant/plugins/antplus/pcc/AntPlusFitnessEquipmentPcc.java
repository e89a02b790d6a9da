// Stand-in for the ANT radio SDK class AntPlusFitnessEquipmentPcc.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumSet;

/**
 * Plugin connection to the one ANT+ fitness-equipment trainer in range of the stand-in radio. The
 * trainer is a plain model: the rider pedals at a steady cadence, the speed follows from the gearing
 * of the user configuration, and the power from the last command (basic resistance, target power, or
 * simulation through track and wind resistance). Once a second it sends its pages to the receivers.
 */
public class AntPlusFitnessEquipmentPcc extends AntPlusCommonPcc {

    static final int TRAINER_DEVICE_NUMBER = 12345;
    static final String TRAINER_NAME = "FE-C Trainer " + TRAINER_DEVICE_NUMBER;

    private static final long PAGE_PERIOD_MS = 1000;
    private static final int CADENCE_RPM = 90;
    private static final double GRAVITY = 9.81;
    private static final double FLYWHEEL_DRAG_N = 10;
    private static final double MAX_BRAKE_FORCE_N = 50;
    private static final int SPIN_DOWN_TIME_MS = 2000;
    private static final int TEMPERATURE_C = 20;
    private static final int MANUFACTURER_ID_DEVELOPMENT = 255;

    public enum EquipmentType {GENERAL, BIKE, TRAINER}

    public enum EquipmentState {IN_USE}

    public enum HeartRateDataSource {INVALID}

    private enum Mode {BASIC_RESISTANCE, TARGET_POWER, SIMULATION}

    public static class UserConfiguration {
        public BigDecimal bicycleWeight;
        public BigDecimal userWeight;
        public BigDecimal gearRatio;
        public BigDecimal bicycleWheelDiameter;
    }

    public static class CalibrationInProgress {
        public enum SpeedCondition {NOT_APPLICABLE, CURRENT_SPEED_TOO_LOW, CURRENT_SPEED_OK}

        public SpeedCondition speedCondition;
        public BigDecimal targetSpeed;
    }

    public static class CalibrationResponse {
        public BigDecimal temperature;
        public Integer zeroOffset;
        public Integer spinDownTime;
        public Boolean spinDownCalibrationSuccess;
    }

    public interface IFitnessEquipmentStateReceiver {
        void onNewFitnessEquipmentState(long estTimestamp, EnumSet<EventFlag> eventFlags, EquipmentType equipmentType,
                EquipmentState equipmentState);
    }

    public interface IGeneralFitnessEquipmentDataReceiver {
        void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime,
                long cumulativeDistance, BigDecimal instantaneousSpeed, boolean virtualInstantaneousSpeed,
                int instantaneousHeartRate, HeartRateDataSource heartRateDataSource);
    }

    public interface IGeneralSettingsReceiver {
        void onNewGeneralSettings(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cycleLength,
                BigDecimal inclinePercentage, int resistanceLevel);
    }

    public interface IBikeDataReceiver {
        void onNewBikeData(long estTimestamp, EnumSet<EventFlag> eventFlags, int instantaneousCadence,
                int instantaneousPower);
    }

    public interface IRawTrainerDataReceiver {
        void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount,
                int instantaneousCadence, int instantaneousPower, long accumulatedPower);
    }

    public interface ICalibrationInProgressReceiver {
        void onNewCalibrationInProgress(long estTimestamp, EnumSet<EventFlag> eventFlags,
                CalibrationInProgress calibrationInProgress);
    }

    public interface ICalibrationResponseReceiver {
        void onNewCalibrationResponse(long estTimestamp, EnumSet<EventFlag> eventFlags,
                CalibrationResponse calibrationResponse);
    }

    public class BikeMethods {
        public void subscribeBikeDataEvent(IBikeDataReceiver receiver) {
            bikeDataReceiver = receiver;
        }
    }

    public class TrainerMethods {
        public void subscribeRawTrainerDataEvent(IRawTrainerDataReceiver receiver) {
            rawTrainerDataReceiver = receiver;
        }

        public boolean requestSetBasicResistance(BigDecimal totalResistance, IRequestFinishedReceiver receiver) {
            return request(() -> {
                mode = Mode.BASIC_RESISTANCE;
                basicResistance = totalResistance.doubleValue();
            }, receiver);
        }

        public boolean requestSetTargetPower(BigDecimal power, IRequestFinishedReceiver receiver) {
            return request(() -> {
                mode = Mode.TARGET_POWER;
                targetPower = power.doubleValue();
            }, receiver);
        }

        /** A null wind speed (km/h) or drafting factor keeps the trainer's value. */
        public boolean requestSetWindResistance(BigDecimal coefficient, Integer windSpeedKph, BigDecimal drafting,
                IRequestFinishedReceiver receiver) {
            return request(() -> {
                mode = Mode.SIMULATION;
                windResistanceCoefficient = coefficient.doubleValue();
                if (windSpeedKph != null) windSpeedMps = windSpeedKph / 3.6;
                if (drafting != null) draftingFactor = drafting.doubleValue();
            }, receiver);
        }

        /** A null rolling resistance coefficient keeps the trainer's value. */
        public boolean requestSetTrackResistance(BigDecimal gradePercent, BigDecimal rollingResistanceCoefficient,
                IRequestFinishedReceiver receiver) {
            return request(() -> {
                mode = Mode.SIMULATION;
                grade = gradePercent.doubleValue();
                if (rollingResistanceCoefficient != null) rollingResistance = rollingResistanceCoefficient.doubleValue();
            }, receiver);
        }
    }

    private IGeneralFitnessEquipmentDataReceiver generalDataReceiver;
    private IGeneralSettingsReceiver generalSettingsReceiver;
    private IBikeDataReceiver bikeDataReceiver;
    private IRawTrainerDataReceiver rawTrainerDataReceiver;
    private ICalibrationInProgressReceiver calibrationInProgressReceiver;
    private ICalibrationResponseReceiver calibrationResponseReceiver;

    private Mode mode = Mode.BASIC_RESISTANCE;
    private double basicResistance;
    private double targetPower;
    private double grade;
    private double rollingResistance = 0.004;
    private double windResistanceCoefficient = 0.51;
    private double windSpeedMps;
    private double draftingFactor = 1;
    private double userWeight = 75;
    private double bicycleWeight = 10;
    private double gearRatio = 2.5;
    private double wheelDiameter = 0.7;
    private boolean spinDownStarting;
    private boolean spinDownEnding;

    private long elapsedSeconds;
    private double distance;
    private long eventCount;
    private long accumulatedPower;

    private AntPlusFitnessEquipmentPcc(IDeviceStateChangeReceiver stateReceiver) {
        super(stateReceiver);
    }

    /** Grants access when the device number is the trainer's, else fails as a search that found nothing. */
    public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewOpenAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver, IFitnessEquipmentStateReceiver equipmentStateReceiver) {
        // Unlike the SDK, which searches the radio for the device, this stub ignores the context
        // and the proximity threshold. It decides in open by the device number alone. That
        // decision is posted to the handler, so the handle is returned before any result reaches
        // the receiver.
        AntPlusFitnessEquipmentPcc pcc = new AntPlusFitnessEquipmentPcc(stateReceiver);
        pcc.handler.post(() -> pcc.open(antDeviceNumber, resultReceiver, equipmentStateReceiver));
        return new PccReleaseHandle<>(pcc);
    }

    private void open(int antDeviceNumber, IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver,
            IFitnessEquipmentStateReceiver equipmentStateReceiver) {
        if (antDeviceNumber != TRAINER_DEVICE_NUMBER) {
            deviceState = DeviceState.DEAD;
            resultReceiver.onResultReceived(null, RequestAccessResult.USER_CANCELLED, DeviceState.DEAD);
            return;
        }
        deviceState = DeviceState.TRACKING;
        resultReceiver.onResultReceived(this, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
        equipmentStateReceiver.onNewFitnessEquipmentState(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class),
                EquipmentType.TRAINER, EquipmentState.IN_USE);
        handler.postDelayed(this::sendPages, PAGE_PERIOD_MS);
    }

    public BikeMethods getBikeMethods() {
        return new BikeMethods();
    }

    public TrainerMethods getTrainerMethods() {
        return new TrainerMethods();
    }

    public void subscribeGeneralFitnessEquipmentDataEvent(IGeneralFitnessEquipmentDataReceiver receiver) {
        generalDataReceiver = receiver;
    }

    public void subscribeGeneralSettingsEvent(IGeneralSettingsReceiver receiver) {
        generalSettingsReceiver = receiver;
    }

    public void subscribeCalibrationInProgressEvent(ICalibrationInProgressReceiver receiver) {
        calibrationInProgressReceiver = receiver;
    }

    public void subscribeCalibrationResponseEvent(ICalibrationResponseReceiver receiver) {
        calibrationResponseReceiver = receiver;
    }

    public boolean requestSetUserConfiguration(UserConfiguration configuration, IRequestFinishedReceiver receiver) {
        return request(() -> {
            userWeight = configuration.userWeight.doubleValue();
            bicycleWeight = configuration.bicycleWeight.doubleValue();
            gearRatio = configuration.gearRatio.doubleValue();
            wheelDiameter = configuration.bicycleWheelDiameter.doubleValue();
        }, receiver);
    }

    /**
     * The spin-down runs over the next two rounds of pages: in progress at the current speed, then a
     * successful response. Non-null receivers are subscribed.
     */
    public boolean requestSpinDownCalibration(IRequestFinishedReceiver receiver,
            ICalibrationResponseReceiver responseReceiver, ICalibrationInProgressReceiver progressReceiver) {
        return request(() -> {
            if (responseReceiver != null) calibrationResponseReceiver = responseReceiver;
            if (progressReceiver != null) calibrationInProgressReceiver = progressReceiver;
            spinDownStarting = true;
        }, receiver);
    }

    /** Applies the command and answers SUCCESS on the main looper; false once access is gone. */
    private boolean request(Runnable command, IRequestFinishedReceiver receiver) {
        // An accepted command is applied in-process and always answered SUCCESS. In the SDK, the
        // status reflects sending the command to the trainer.
        if (deviceState != DeviceState.TRACKING) return false;
        handler.post(() -> {
            command.run();
            receiver.onNewRequestFinished(RequestStatus.SUCCESS);
        });
        return true;
    }

    /**
     * Speed comes from this model, not from a device, and the cadence is fixed. With the default
     * gear 2.5 and wheel 0.7 m, 90 rpm gives 1.5 × 2.5 × π × 0.7 ≈ 8.25 m/s.
     */
    private double speed() {
        return CADENCE_RPM / 60.0 * gearRatio * Math.PI * wheelDiameter;
    }

    /**
     * Power is also modelled rather than measured. With the default basic resistance 0, it is 8.25
     * m/s × 10 N ≈ 82 W.
     */
    private int power() {
        double speed = speed();
        switch (mode) {
            case TARGET_POWER:
                return (int) Math.round(targetPower);
            case SIMULATION:
                double airSpeed = speed + windSpeedMps;
                double force = (userWeight + bicycleWeight) * GRAVITY * (grade / 100 + rollingResistance)
                        + 0.5 * windResistanceCoefficient * airSpeed * airSpeed * draftingFactor;
                return (int) Math.round(Math.max(0, speed * force));
            default:
                return (int) Math.round(speed * (FLYWHEEL_DRAG_N + basicResistance / 100 * MAX_BRAKE_FORCE_N));
        }
    }

    private void sendPages() {
        long now = System.currentTimeMillis();
        EnumSet<EventFlag> flags = EnumSet.noneOf(EventFlag.class);
        double speed = speed();
        int power = power();
        elapsedSeconds++;
        distance += speed;
        eventCount++;
        accumulatedPower += power;
        if (generalDataReceiver != null) {
            generalDataReceiver.onNewGeneralFitnessEquipmentData(now, flags, BigDecimal.valueOf(elapsedSeconds),
                    (long) distance, BigDecimal.valueOf(speed).setScale(3, RoundingMode.HALF_UP), false, -1,
                    HeartRateDataSource.INVALID);
        }
        if (generalSettingsReceiver != null) {
            generalSettingsReceiver.onNewGeneralSettings(now, flags,
                    BigDecimal.valueOf(Math.PI * wheelDiameter).setScale(2, RoundingMode.HALF_UP),
                    BigDecimal.valueOf(grade), (int) basicResistance);
        }
        if (bikeDataReceiver != null) bikeDataReceiver.onNewBikeData(now, flags, CADENCE_RPM, power);
        if (rawTrainerDataReceiver != null) {
            rawTrainerDataReceiver.onNewRawTrainerData(now, flags, eventCount, CADENCE_RPM, power, accumulatedPower);
        }
        if (manufacturerIdentificationReceiver != null) {
            manufacturerIdentificationReceiver.onNewManufacturerIdentification(now, flags, 1,
                    MANUFACTURER_ID_DEVELOPMENT, 1);
        }
        if (productInformationReceiver != null) {
            productInformationReceiver.onNewProductInformation(now, flags, 1, 0, TRAINER_DEVICE_NUMBER);
        }
        if (batteryStatusReceiver != null) {
            // One good 3 V cell; the operating time in seconds, counted at a 2-second resolution.
            batteryStatusReceiver.onNewBatteryStatus(now, flags, elapsedSeconds, new BigDecimal("3.0"),
                    BatteryStatus.GOOD, 2, 1, 0);
        }
        if (spinDownEnding) {
            spinDownEnding = false;
            sendCalibrationResponse(now, flags);
        }
        if (spinDownStarting) {
            spinDownStarting = false;
            spinDownEnding = true;
            sendCalibrationInProgress(now, flags, speed);
        }
        handler.postDelayed(this::sendPages, PAGE_PERIOD_MS);
    }

    private void sendCalibrationInProgress(long now, EnumSet<EventFlag> flags, double speed) {
        if (calibrationInProgressReceiver == null) return;
        CalibrationInProgress progress = new CalibrationInProgress();
        progress.speedCondition = CalibrationInProgress.SpeedCondition.CURRENT_SPEED_OK;
        progress.targetSpeed = BigDecimal.valueOf(speed).setScale(3, RoundingMode.HALF_UP);
        calibrationInProgressReceiver.onNewCalibrationInProgress(now, flags, progress);
    }

    private void sendCalibrationResponse(long now, EnumSet<EventFlag> flags) {
        if (calibrationResponseReceiver == null) return;
        CalibrationResponse response = new CalibrationResponse();
        response.temperature = BigDecimal.valueOf(TEMPERATURE_C);
        response.spinDownTime = SPIN_DOWN_TIME_MS;
        response.spinDownCalibrationSuccess = true;
        calibrationResponseReceiver.onNewCalibrationResponse(now, flags, response);
    }

    // The stand-in trainer runs in-process: there is no plugin service to bind and no plugin event.
    @Override
    protected int getRequiredServiceVersionForBind() {
        return 0;
    }

    @Override
    protected Intent getServiceBindIntent() {
        return null;
    }

    @Override
    protected void handlePluginEvent(Message message) {
    }

    @Override
    protected String getPluginPrintableName() {
        return "Fitness Equipment";
    }
}
