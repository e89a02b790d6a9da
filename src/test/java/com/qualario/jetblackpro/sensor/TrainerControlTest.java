/*
 * Sends resistance, target power, grade, calibration and heart-rate monitor requests through the
 * service's FEControlManager. Each test checks two things side by side: the raw writes the BLE
 * trainer received, read through TrainerRig.sent, and the callbacks that Replies records in order.
 * Every test builds a fresh rig and connects only the trainers it needs. It settles or passes time
 * after each request, so that request's write and answer land before the next one. The rider
 * coefficient and the service's last-sent values are checked as well, including with no trainer
 * connected.
 */
package com.qualario.jetblackpro.sensor;

import static org.junit.Assert.assertEquals;

import com.qualario.jetblackpro.listeners.ConnectToHRMListener;
import com.qualario.jetblackpro.listeners.DisconnectToHRMListener;
import com.qualario.jetblackpro.listeners.GetHRMAddressListener;
import com.qualario.jetblackpro.listeners.GetHRMConnectionStatusListener;
import com.qualario.jetblackpro.listeners.ScanHRMListener;
import com.qualario.jetblackpro.listeners.SetBasicResistanceListener;
import com.qualario.jetblackpro.listeners.SetGradeListener;
import com.qualario.jetblackpro.listeners.SetHRMAddressListener;
import com.qualario.jetblackpro.listeners.SetTargetPowerListener;
import com.qualario.jetblackpro.listeners.SetTrainerCalibrationListener;
import com.qualario.jetblackpro.listeners.StopScanHRMListener;
import com.qualario.jetblackpro.models.RiderCoefficientModel;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControlManager;
import com.qualario.jetblackpro.utils.sensor.model.AntFitnessSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Trainer control through service.getFeControl(), as the ride and trainer screens use it:
 * resistance, target power and grade, the ANT spin-down calibration, and the heart-rate monitor
 * the BLE trainer hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainerControlTest {

    private TrainerRig rig;
    /**
     * One listener for every request in a test; each callback adds one entry, so the list follows
     * the order of the requests.
     */
    private final Replies replies = new Replies();

    @Before
    public void setUp() throws Exception {
        rig = new TrainerRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void resistancePowerAndGradeGoOutAsFtmsCommandsScaledByTheRiderCoefficient() {
        // Selected before connecting, so the commands below are scaled by 0.8.
        RiderCoefficientModel.RC80.select(rig.app);
        SensorModel trainer = rig.connect(rig.discover(WahooSensorModel.class));
        // The writes made while connecting are dropped, so sent() holds only the commands from
        // this test.
        rig.trainer.writes.clear();
        FEControlManager control = rig.service.getFeControl();
        // 10 % × 0.8 of the 0..10 range is 0.8, just under it in float, so its tenths truncate to 7;
        // 5 % × 0.8 is 4 %, in hundredths, with the rolling (0.004) and wind (MTB, 0.8721) coefficients.
        control.setBasicResistance(10, replies);
        TrainerRig.settle();
        control.setTargetPower(250, replies);
        TrainerRig.settle();
        control.setGrade(5, replies);
        TrainerRig.settle();
        control.setBasicResistance(101, replies);
        TrainerRig.settle();
        // Each of the first three requests writes the request-control [0] before its command, and
        // 250 W goes out as the bytes 250, 0, where 250 prints as the signed byte -6. The 101 %
        // request writes nothing and only answers out of range.
        assertEquals(Arrays.asList("[0]", "[4, 7]", "[0]", "[5, -6, 0]", "[0]", "[17, 0, 0, -112, 1, 40, 87]"), rig.sent());
        assertEquals(Arrays.asList(10, 250, 5f, "out of range"), replies.results);
        // The out-of-range 101 did not replace the value stored from the 10 % request.
        assertEquals(2, rig.service.getLastResistanceLevelSent());
        assertEquals(250, rig.service.getLastTargetPowerSent());

        // Without a connected trainer the request is still kept as the last one sent.
        replies.results.clear();
        // Disconnects the saved clone that connect returned, which is the model the service
        // connected.
        rig.service.disconnectSensor(trainer);
        TrainerRig.settle();
        rig.service.getFeControl().setBasicResistance(40, replies);
        assertEquals(Collections.singletonList("device not found"), replies.results);
        // The 40 % request is stored even though it failed, on the same scale that turned 10 %
        // into 2.
        assertEquals(8, rig.service.getLastResistanceLevelSent());
    }

    @Test
    public void everyConnectedTrainerTakesTheTargetPower() {
        rig.connect(rig.discover(WahooSensorModel.class));
        // Only the BLE trainer's writes show up in sent(); the second 180 in the replies comes
        // from the ANT trainer.
        rig.connect(rig.discover(AntFitnessSensorModel.class));
        rig.trainer.writes.clear();
        rig.service.getFeControl().setTargetPower(180, replies);
        // Two seconds of looper time let the ANT trainer answer and send its power pages.
        rig.pass(Duration.ofSeconds(2));
        // 180 W goes out as the bytes 180, 0, where 180 prints as the signed byte 180 - 256 = -76;
        // the ANT trainer adds nothing to this list.
        assertEquals(Arrays.asList("[0]", "[5, -76, 0]"), rig.sent());
        assertEquals(Arrays.asList(180, 180), replies.results);
        // The ANT trainer's power pages follow the target.
        assertEquals(180, rig.service.getPower());
    }

    @Test
    public void antSpinDownReportsItsProgressAndResult() {
        rig.connect(rig.discover(AntFitnessSensorModel.class));
        // Starts the calibration on the one connected trainer, the ANT one; the two seconds below
        // let it report progress and then its result.
        rig.service.getFeControl().startSpinDownCalibration(replies);
        rig.pass(Duration.ofSeconds(2));
        // The temperature gets 25 added; the trainer reports no zero offset.
        assertEquals(Arrays.asList("success", "in progress CURRENT_SPEED_OK", "calibrated 2000 45.0 0"), replies.results);
    }

    @Test
    public void trainerReportsItsHeartRateMonitorsAddressAndStatus() {
        WahooSensorModel trainer = (WahooSensorModel) rig.connect(rig.discover(WahooSensorModel.class));
        FEControlManager control = rig.service.getFeControl();
        control.scanHRM(replies);
        TrainerRig.settle();
        // After the scan the trainer lists the monitors it hosts; the first one is the monitor
        // whose address TrainerRig gave the trainer.
        control.setHRMAddress(trainer.getHRMs().get(0).address, replies);
        TrainerRig.settle();
        control.connectToHRM(replies);
        TrainerRig.settle();
        control.getHRMConnectionStatus(replies);
        TrainerRig.settle();
        control.getHRMAddress(replies);
        TrainerRig.settle();
        control.disconnectToHRM(replies);
        TrainerRig.settle();
        control.getHRMConnectionStatus(replies);
        TrainerRig.settle();
        control.stopScanHRM(replies);
        TrainerRig.settle();
        // Vendor control point commands, without request control; addresses go reversed.
        assertEquals(Arrays.asList("[6, 1]", "[7, 102, 85, 68, 51, 34, 17]", "[8, 1]", "[11]", "[10]", "[8, 0]", "[11]", "[6, 0]"),
                rig.sent());
        // The replies carry the address in stored order, 17, 34, 51, 68, 85, 102, which is
        // HRM_ADDRESS in decimal, while the write above sent the same bytes last byte first.
        String address = Arrays.toString(TrainerRig.HRM_ADDRESS);
        assertEquals(Arrays.asList("success", address, "success", true, address, "success", false, "success"), replies.results);
    }

    /**
     * Answers every trainer request as a screen would, keeping what it hears in order.
     */
    static class Replies implements SetBasicResistanceListener, SetTargetPowerListener, SetGradeListener,
            SetTrainerCalibrationListener, ScanHRMListener, StopScanHRMListener, SetHRMAddressListener,
            GetHRMAddressListener, ConnectToHRMListener, DisconnectToHRMListener, GetHRMConnectionStatusListener {

        /**
         * Callbacks with no value add a fixed word, and those with a value add the value itself,
         * so the asserts can compare one mixed list.
         */
        final List<Object> results = new ArrayList<>();

        @Override public void onSuccess() { results.add("success"); }
        @Override public void onSuccess(int value) { results.add(value); }
        @Override public void onSuccess(float grade) { results.add(grade); }
        @Override public void onSuccess(boolean isConnected) { results.add(isConnected); }
        @Override public void onSuccess(byte[] address) { results.add(Arrays.toString(address)); }
        /**
         * Adds the enum constant itself, so a failed send shows up as that constant rather than as
         * a string.
         */
        @Override public void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel) { results.add(errorSend); }
        @Override public void onErrorDeviceNotFound() { results.add("device not found"); }
        @Override public void onErrorResistanceOutOfRange() { results.add("out of range"); }
        @Override public void onStartAgain() { results.add("start again"); }
        /**
         * Only the condition is recorded; the speed is dropped, so the asserts do not depend on
         * it.
         */
        @Override public void onCalibrationInProgress(FEControl.JBSpeedCondition condition, double speed) { results.add("in progress " + condition); }
        @Override public void onCalibrationSuccess(int time, float temperature, int zeroOffset) { results.add("calibrated " + time + " " + temperature + " " + zeroOffset); }
        @Override public void onCalibrationFailed(int time, float temperature, int zeroOffset) { results.add("failed"); }
        @Override public void onStateCalibrationChange(byte[] status) { results.add("state " + Arrays.toString(status)); }
        @Override public void onResponseTargetSpeed(float targetSpeed, float presentSpeed) { results.add("target speed " + targetSpeed + " " + presentSpeed); }
    }
}
