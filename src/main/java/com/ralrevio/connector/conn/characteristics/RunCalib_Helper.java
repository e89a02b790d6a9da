/*
 * Drives a running-speed auto-calibration over a device control point as a three-state machine
 * (READY, SENDING, CALIBRATING). A start writes a default quadratic curve and selects the running
 * activity type, then compares speeds from the RSCM packets with a reference speed provider,
 * either a GpsConnector started here or one the caller supplies. The differences go into per-km/h
 * buckets, a corrected curve is made by shifting only the constant term, and it is written back;
 * success is reported after two such curves are written and acknowledged. All mutable state lives
 * in mMustLock, handleEvent routes each event to the handler for the current state, and a
 * one-second poller supplies timer ticks for logging and the send timeout. MAM and TXMAC packets
 * are used separately to estimate a calibrated speed from ground contact time per step, and
 * listeners are told of progress through mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_RunningInfo;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_ResetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityTypePacket;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.CodedValueAccumulator;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.QuadraticCurveFitter;
import com.ralrevio.connector.util.ValueList;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.threading.RunPoller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Handles run auto-calibration via the TICKR X control point characteristic.
 */
public class RunCalib_Helper extends ControlPointHelper implements RunCalibration {
    /**
     * Instance logger; setState replaces its prefix with the new state name on each transition.
     */
    private final Logger L = new Logger("RunCalib_Helper");

    /**
     * Number of computed curves that must be written and acknowledged before the run ends with
     * SUCCESS; the default curve written at start is not counted.
     */
    private static final int NUMBER_CALIBRATION_PHASES = 2;

    /**
     * In-range samples gathered per phase before a curve is written, also used as the capacity of
     * each bucket's ValueList and as the 100% mark in CalibHelper.progress.
     */
    private static final int SPEED_SAMPLES_PER_SEND = 50;

    /**
     * Limit for the poller count while in SENDING; once a tick sees more than this, the run ends
     * with TIMEOUT.
     */
    private static final long TIMEOUT_SEND_CALIB_MS = 10000;

    /**
     * Reference speed data whose timestamp differs from System.currentTimeMillis by more than
     * this, in either direction, is rejected in both the RSCM and MAM paths.
     */
    private static final long MAX_SPEED_DELTA_DIFFERENCE_MS = 3000; // 3s

    // inclusive
    private static final int REF_SPEED_MIN_KPH = 7;

    // inclusive
    private static final int REF_SPEED_MAX_KPH = 20;

    /**
     * Curve written on every user_start and used as the base for the first phase; every later
     * curve keeps its A and B and changes only C.
     */
    private static final QuadraticCurveFitter.CurveParams DEFAULT_CURVE = new QuadraticCurveFitter.CurveParams(310.3, -196.1, 33.3, 0.0);

    /**
     * Notifies listeners that a calibration was sent to the device.
     */
    private void notifyAutoCalibrationSent(final ActivityControl.CalibrationData calibration) {
        // The notify methods below all post to mCallbackHandler, so listener callbacks run later
        // on that handler rather than on the caller's thread, possibly after the state has moved
        // on.
        L.v("notifyAutoCalibrationSent", calibration);

        // With no listeners nothing is posted; a listener added in the meantime misses this event.
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            public void run() {
                // Iterating a CopyOnWriteArraySet walks a snapshot, so a listener that removes
                // itself inside the callback does not disturb the loop.
                for (Listener listener : mListeners) {
                    listener.onCalibrationSent(calibration);
                }
            }
        });
    }

    /**
     * Reports progress during auto-calibration.
     */
    private void notifyCalibrationProgress(final int progress, final Speed referenceSpeed, final Speed currentSpeed, final Speed calibratedSpeed) {
        // progress comes from CalibHelper.progress (0..100); calibratedSpeed stays null until a
        // MAM or TXMAC packet has produced an estimate.
        L.v("notifyCalibrationProgress", progress, referenceSpeed, currentSpeed, calibratedSpeed);
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCalibrationProgress(progress, referenceSpeed, currentSpeed, calibratedSpeed);
                }
            }
        });
    }

    /**
     * Notifies user that auto-calibration has reset following a request.
     */
    private void notifyResetCalibration(final boolean success) {
        // success is the device's answer to the reset request, taken from the response packet in
        // processPacket.
        L.v("notifyResetCalibration", success);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onResetCalibration(success);
                }
            }
        });
    }

    /**
     * Notifies user that auto-calibration has started.
     */
    private void notifyCalibrationStarted() {
        L.v("notifyCalibrationStarted");

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCalibrationStarted();
                }
            }
        });
    }

    /**
     * Notifies user that a request to get the auto-calibration has completed.
     */
    private void notifyGetCalibration(final boolean success, final CalibrationDataRun calibrationData) {
        // calibrationData is decoded from the response even when success is false.
        L.v("notifyGetCalibration", success, calibrationData);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onGetCalibration(success, calibrationData);
                }
            }
        });
    }

    /**
     * Notifies user that auto-calibration has stopped.
     */
    private void notifyCalibrationStopped(final Result result) {
        // Called only from goto_READY, before the state is actually set to READY.
        L.v("notifyCalibrationStopped", result);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCalibrationStopped(result);
                }
            }
        });
    }

    /**
     * Inputs to handleEvent; rscm_speed carries the sensor Speed in data[0], user_start carries a
     * SpeedProvider or null in data[0], and timer_tick comes from mPoller.
     */
    private enum Event {
        device_disconnected,
        rscm_speed,
        send_calib_failed,
        send_calib_success,
        timer_tick,

        user_start,
        user_stop,
        user_reset,
        ;
    }

    /**
     * READY means idle, SENDING means a calibration write is waiting for the device's answer, and
     * CALIBRATING means samples are being collected.
     */
    private enum State {
        CALIBRATING,
        READY,
        SENDING,;
    }

    /**
     * Passed to ValueList.getMean for each bucket; a bucket whose mean comes back null does not
     * count toward a curve.
     */
    private static final int VALID_BUCKET_MIN_COUNT = 20;
    private static final int VALID_BUCKET_TRIM_LARGEST = 5;
    private static final int VALID_BUCKET_TRIM_SMALLEST = 5;

    /**
     * { [speed] = [speedDelta,...] }
     */
    private static class Bucket {
        /**
         * Rounded reference speed that keys this bucket in CalibHelper.speedBuckets.
         */
        final int speedKph;
        final double speedMps;
        /**
         * Holds sensor-minus-reference speed differences in m/s for reference speeds that round to
         * speedKph.
         */
        final ValueList speedDeltaMpsSamples = new ValueList(SPEED_SAMPLES_PER_SEND);

        Bucket(int speedKph) {
            this.speedKph = speedKph;
            this.speedMps = Speed.convertKilometersPerHourToMetersPerSecond(speedKph);
        }

        void addSpeedDeltaSample(double speedDeltaMps) {
            speedDeltaMpsSamples.add(speedDeltaMps);
        }

        /**
         * Null means the bucket does not qualify; with only 50 samples per phase spread over all
         * buckets, a bucket needs a large share of them to pass.
         */
        Double getAvgSpeedDeltaFiltered() {
            return speedDeltaMpsSamples.getMean(VALID_BUCKET_MIN_COUNT, VALID_BUCKET_TRIM_SMALLEST, VALID_BUCKET_TRIM_LARGEST);
        }
    }

    /**
     * Keeps only the buckets whose filtered mean is non-null, in the iteration order of the
     * collection given.
     */
    private static List<Bucket> getValidSpeedDeltaBuckets(Collection<Bucket> buckets) {
        List<Bucket> out = new ArrayList<>();

        for (Bucket bucket : buckets) {
            Double avgSpeedDeltaFiltered = bucket.getAvgSpeedDeltaFiltered();
            if (avgSpeedDeltaFiltered != null) {
                out.add(bucket);
            }
        }

        return out;
    }

    /**
     * Builds the next curve from the base curve by subtracting the mean of the per-bucket means
     * from C. Each valid bucket weighs the same whatever its sample count. Example: buckets with
     * means +0.3 and +0.1 m/s give 0.2, so C 33.3 becomes 33.1. Returns null when no bucket is
     * valid, and the caller then keeps collecting.
     */
    private static QuadraticCurveFitter.CurveParams createCurveParams(QuadraticCurveFitter.CurveParams curveParams, Collection<Bucket> buckets) {
        List<Bucket> buckets2 = getValidSpeedDeltaBuckets(buckets);

        if (!buckets2.isEmpty()) {
            double avgAvgSpeedDelta = 0;
            for (Bucket bucket : buckets2) {
                Double avgSpeedDeltaFiltered = bucket.getAvgSpeedDeltaFiltered();
                avgAvgSpeedDelta += avgSpeedDeltaFiltered;
            }

            avgAvgSpeedDelta = avgAvgSpeedDelta / buckets2.size();

            double a2 = curveParams.getA();
            double b2 = curveParams.getB();

            // Apply the avgAvgSpeedDelta to get the new "C"
            double c2 = curveParams.getC() - avgAvgSpeedDelta;

            return new QuadraticCurveFitter.CurveParams(a2, b2, c2, 0);
        } else {
            return null;
        }
    }

    /**
     * Per-run calibration state, created on a successful user_start and discarded by goto_READY; a
     * non-null mMustLock.helper is what isCalibrating and the getters test.
     */
    private static class CalibHelper {
        public final SpeedProvider speedProvider;
        /**
         * True when this helper created its own GpsConnector, which goto_READY must then stop.
         */
        public final boolean speedProviderInternal;

        /**
         * Number of computed curves sent so far; compared with NUMBER_CALIBRATION_PHASES when a
         * write succeeds.
         */
        int phaseCount = 0;
        /**
         * TreeMap keyed by rounded km/h, so buckets are visited in ascending speed; cleared at
         * each phase end.
         */
        final Map<Integer, Bucket> speedBuckets = new TreeMap<>();
        int speedSampleCount = 0;

        /**
         * Base curve for the current phase: DEFAULT_CURVE first, then the last curve sent.
         */
        QuadraticCurveFitter.CurveParams currentCurve;
        /**
         * Recomputed after every accepted sample; null until some bucket is valid.
         */
        QuadraticCurveFitter.CurveParams predictedCurve;

        Speed lastRefSpeed;
        Speed lastRscmSpeed;
        /**
         * Set only by process_MAM_Packet, never by the RSCM path.
         */
        Speed lastCalibratedSpeed;

        public CalibHelper(SpeedProvider speedProvider, boolean speedProviderInternal) {
            this.speedProvider = speedProvider;
            this.speedProviderInternal = speedProviderInternal;
        }

        public void addSample(Speed refSpeed, Speed rscmSpeed) {
            // Rounding picks the bucket, so 9.6 km/h and 10.4 km/h both go into bucket 10.
            int speedKph = (int) Math.round(refSpeed.asKilometersPerHour());
            Bucket bucket = speedBuckets.get(speedKph);
            if (bucket == null) {
                bucket = new Bucket(speedKph);
                speedBuckets.put(speedKph, bucket);
            }

            // Difference in m/s: sensor 3.0 with reference 2.8 stores +0.2.
            double sd = rscmSpeed.asMetersPerSecond() - refSpeed.asMetersPerSecond();
            bucket.addSpeedDeltaSample(sd);

            speedSampleCount += 1;

            this.lastRefSpeed = refSpeed;
            this.lastRscmSpeed = rscmSpeed;
        }

        /**
         * Clears the count and buckets so the next curve is built only from new samples, on top of
         * newCurve.
         */
        public void phaseComplete(QuadraticCurveFitter.CurveParams newCurve) {
            speedSampleCount = 0;
            speedBuckets.clear();
            currentCurve = newCurve;

            phaseCount += 1;
        }

        /**
         * Overall percent: each phase adds 50, and samples fill the current phase. Example:
         * phaseCount 1 with 25 samples gives 50% of the phase, so 50 + 25 = 75.
         */
        public int progress() {
            int speedSamplesProgessPc = 100 * speedSampleCount / SPEED_SAMPLES_PER_SEND;
            // The sample count can exceed 50 while no curve can be made yet, so the phase share is
            // capped.
            speedSamplesProgessPc = Math.min(100, speedSamplesProgessPc);

            int phaseBasePc = phaseCount * 100 / NUMBER_CALIBRATION_PHASES;

            // Integer division halves the phase percent and truncates it, so 33% of a phase adds
            // 16.
            return phaseBasePc + speedSamplesProgessPc * 100 / NUMBER_CALIBRATION_PHASES / 100;
        }
    }

    /**
     * Mutable state shared by the event handlers, the packet path and the getters; every read and
     * write synchronizes on this instance.
     */
    private static class MustLock {
        State state = State.READY;
        Result lastResult;
        CalibHelper helper;

        /**
         * Created from the first valid MAM or TXMAC packet; goto_READY does not clear these, so
         * they carry over into later runs.
         */
        CodedValueAccumulator accumGctMs;
        CodedValueAccumulator accumMotionCount;
    }

    private final Context mContext;

    /**
     * Set type that lets listeners be added or removed from any thread while posted callbacks
     * iterate it.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    private final MustLock mMustLock = new MustLock();

    /**
     * Feeds timer_tick into the state machine; setState starts it on each move into CALIBRATING or
     * SENDING and stops it on READY.
     */
    private final RunPoller mPoller = RunPoller.main(1000, "RunCalib_Helper", new Runnable() {
        @Override
        public void run() {
            handleEvent(Event.timer_tick);
        }
    });

    public RunCalib_Helper(Context context, Observer observer, BTLECharacteristic.Type characteristicType) {
        super(observer, characteristicType);

        // Only the TICKR X control point characteristic is accepted; any other type fails at
        // construction.
        if (characteristicType != BTLECharacteristic.Type.TICKRX_CONTROL_POINT) {
            throw new AssertionError("Unexpected characteristic " + characteristicType);
        }

        mContext = context;
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public QuadraticCurveFitter.CurveParams getCurrentCalibrationCurve() {
        synchronized (mMustLock) {
            // Returns the curve predicted from the current phase's samples, which may not have
            // been sent yet.
            return mMustLock.helper != null ? mMustLock.helper.predictedCurve : null;
        }
    }

    @Override
    public Result getLastCalibrationResult() {
        synchronized (mMustLock) {
            return mMustLock.lastResult;
        }
    }

    @Override
    public int getProgress() {
        synchronized (mMustLock) {
            // Returns -1 when not calibrating, as opposed to 0 at the start of a run.
            return mMustLock.helper != null ? mMustLock.helper.progress() : -1;
        }
    }

    @Override
    public boolean isCalibrating() {
        synchronized (mMustLock) {
            return mMustLock.helper != null;
        }
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // The capability is registered only when the feature flag is enabled, but packets are
        // processed either way.
        if (Features.isEnabled(Features.Type.CAPABILITY_RUN_CALIBRATION)) {
            registerCapability(Capability.CapabilityType.RunCalibration);
        }
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
            case RSCM_Packet:
                RSCM_Packet rscmPacket = (RSCM_Packet) packet;
                if (rscmPacket.hasSpeed()) {

                    double speedMps = rscmPacket.getSpeedMps();
                    // Zero or negative speeds are dropped here and never reach the state machine,
                    // so they count neither as samples nor toward progress.
                    if (speedMps > 0) {
                        Speed rscmSpeed = Speed.fromMetersPerSecond(speedMps);
                        handleEvent(Event.rscm_speed, rscmSpeed);
                    }
                } else {
                    L.w("processPacket rscmPacket has no speed");
                }
                break;
            case MAM_Packet:
            case TXMAC_Packet:
                // Both packet types carry accumulated ground contact time and motion count and
                // share one handler.
                process_MAM_Packet(packet);
                break;

            case TXCPR_SetActivityCalibrationPacket:
                TXCPR_SetActivityCalibrationPacket setActivityCalibrationPacket = (TXCPR_SetActivityCalibrationPacket) packet;
                // The device's answer to a calibration write drives SENDING to its next state.
                if (setActivityCalibrationPacket.success()) {
                    handleEvent(Event.send_calib_success);
                } else {
                    handleEvent(Event.send_calib_failed);
                }
                break;
            case TXCPR_GetActivityCalibrationPacket:
                TXCPR_GetActivityCalibrationPacket getActivityCalibrationRsp = (TXCPR_GetActivityCalibrationPacket) packet;
                // Responses for other activity types are ignored, so listeners hear only about
                // running calibration.
                if (getActivityCalibrationRsp.getActivityType() == ActivityType.RUNNING) {
                    CalibrationDataRun calibrationData = CalibrationDataRun.fromData(getActivityCalibrationRsp.getData());
                    notifyGetCalibration(getActivityCalibrationRsp.success(), calibrationData);
                }
                break;
            case TXCPR_ResetActivityCalibrationPacket:
                TXCPR_ResetActivityCalibrationPacket resetActivityCalibrationRsp = (TXCPR_ResetActivityCalibrationPacket) packet;
                if (resetActivityCalibrationRsp.getActivityType() == ActivityType.RUNNING) {
                    notifyResetCalibration(resetActivityCalibrationRsp.success());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public Result startAutoCalibration() {
        L.i("startAutoCalibration internal GPS speedProvider");
        // The cast makes varargs wrap null in a one-element array; an uncast null would be passed
        // as the array itself, and data[0] would then throw.
        return handleEvent(Event.user_start, (SpeedProvider) null);
    }

    @Override
    public Result startAutoCalibration(SpeedProvider speedProvider) {
        L.i("startAutoCalibration custom speedProvider");
        return handleEvent(Event.user_start, speedProvider);
    }

    @Override
    public void stopAutoCalibration() {
        L.i("stopAutoCalibration");

        handleEvent(Event.user_stop);
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();

        // Ends an active run with CONNECTION_ERROR; in READY it is only logged.
        handleEvent(Event.device_disconnected);
    }

    //
    // PRIVATE
    //

    private void error(Event event) {
        // Logs an event that is not expected in the current state; the state is left unchanged.
        L.e("Unexpected event", event, "in state", getState());
    }

    private State getState() {
        synchronized (mMustLock) {
            return mMustLock.state;
        }
    }

    /**
     * Ends a run: posts the stop notification and records analytics, then under the lock stores
     * the result, stops an internally started GPS, drops the helper and moves to READY, which
     * stops the poller.
     */
    private void goto_READY(Result result) {
        L.d("goto_READY", result.name());
        notifyCalibrationStopped(result);

        GoogleAnalytics.runCalibrationResult(mContext, result);

        synchronized (mMustLock) {
            mMustLock.lastResult = result;
            // A caller-supplied provider is left running; only a GpsConnector created in
            // handleEvent_READY is stopped.
            if (mMustLock.helper != null && mMustLock.helper.speedProviderInternal) {
                ((GpsConnector) mMustLock.helper.speedProvider).stop();
            }
            mMustLock.helper = null;
            setState(State.READY);
        }
    }

    /**
     * The state is read under the lock, which is then released, and the handler takes the lock
     * again, so another thread can change the state in between. All handlers return null except
     * for user_start and user_reset.
     */
    private Result handleEvent(Event event, Object... data) {
        // Logic based on current state
        final State state = getState();
        switch (state) {
            case CALIBRATING:
                return handleEvent_CALIBRATING(event, data);
            case READY:
                return handleEvent_READY(event, data);
            case SENDING:
                return handleEvent_SENDING(event, data);
            default:
                throw new AssertionError("Unexpected enum constant " + state);
        }
    }

    private Result handleEvent_CALIBRATING(Event event, Object[] data) {
        synchronized (mMustLock) {
            switch (event) {
                case device_disconnected:
                    goto_READY(Result.CONNECTION_ERROR);
                    return null;
                case rscm_speed:
                    // The helper is checked here as well as the state, and a missing helper drops
                    // the sample.
                    final CalibHelper helper = mMustLock.helper;
                    if (helper == null) {
                        return null;
                    }
                    final SpeedProvider speedProvider = helper.speedProvider;
                    SpeedProvider.Data refSpeedData = speedProvider.getSpeedData();

                    if (refSpeedData == null) {
                        L.w("rscm_speed refSpeedData is null");
                        return null;
                    } else {
                        // A stale or future-dated reference reading is dropped rather than paired
                        // with the current sensor speed.
                        long timeMsSinceRef = refSpeedData.getTime().asMillisecondsSinceRef();
                        long timeDelta = System.currentTimeMillis() - timeMsSinceRef;
                        if (Math.abs(timeDelta) > MAX_SPEED_DELTA_DIFFERENCE_MS) {
                            L.e("rscm_speed refSpeedData is stale ", Math.abs(timeDelta), "ms");
                            return null;
                        }
                    }

                    Speed refSpeed = refSpeedData.getSpeed();
                    final double refSpeedKph = refSpeed.asKilometersPerHour();
                    // Reference speeds from 7 to 20 km/h inclusive are accepted; others are
                    // dropped and do not count toward the 50 samples.
                    if (refSpeedKph < REF_SPEED_MIN_KPH) {
                        L.e("rscm_speed refSpeedKph too slow", refSpeedKph);
                        return null;
                    } else if (refSpeedKph > REF_SPEED_MAX_KPH) {
                        L.e("rscm_speed refSpeedKph too fast", refSpeedKph);
                        return null;
                    }

                    // Record the reference and RSCM speeds in a bucket where
                    // the bucket is defined by the refSpeedKph
                    final Speed currentSpeed = (Speed) data[0];
                    // data[0] is the sensor Speed built from the RSCM packet in processPacket.
                    helper.addSample(refSpeed, currentSpeed);
                    // Progress is reported after the sample is counted, together with the latest
                    // estimate from the MAM path.
                    notifyCalibrationProgress(helper.progress(), refSpeed, currentSpeed, helper.lastCalibratedSpeed);

                    // The prediction is rebuilt from every bucket after each sample, so
                    // getCurrentCalibrationCurve follows live data.
                    helper.predictedCurve = createCurveParams(helper.currentCurve, helper.speedBuckets.values());

                    // If no bucket is valid yet, the count is not reset, so every later sample
                    // tries again until a curve can be made.
                    if (helper.speedSampleCount >= SPEED_SAMPLES_PER_SEND) {

                        if (helper.predictedCurve != null) {
                            // On success phaseComplete increments phaseCount and resets the
                            // buckets before SENDING waits for the device's answer; if the write
                            // fails, the run ends with CONNECTION_ERROR.
                            if (sendCalibration(helper.predictedCurve)) {
                                // successfully sent information!
                                L.i("rscm_speed sendCalibration OK", helper.predictedCurve);
                                helper.phaseComplete(helper.predictedCurve);
                                GoogleAnalytics.runCalibrationValue(mContext, helper.predictedCurve.getC());

                                notifyAutoCalibrationSent(CalibrationDataRun.fromCurveParams(helper.predictedCurve));

                                setState(State.SENDING);

                            } else {
                                L.e("rscm_speed sendCalibration FAILED");
                                goto_READY(Result.CONNECTION_ERROR);
                            }
                        } else {
                            L.e("rscm_speed insufficient data to create curve");
                        }
                    }
                    return null;
                case send_calib_success:
                    error(event);
                    return null;
                case send_calib_failed:
                    error(event);
                    return null;
                case user_start:
                    // A second start during a run is refused with BUSY and does not disturb the
                    // current run.
                    return Result.BUSY;
                case user_stop:
                    goto_READY(Result.USER_CANCELLED);
                    return null;
                case timer_tick:
                    // Logs a heartbeat when the poller count is a multiple of 5000; CALIBRATING
                    // itself has no timeout.
                    if (mPoller.getPollCountMs() % 5000 == 0) {
                        L.i("Still", getState());
                    }
                    return null;
                case user_reset:
                    error(event);
                    // A reset is only allowed in READY, so callers get BUSY during a run.
                    return Result.BUSY;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    private Result handleEvent_READY(Event event, Object[] data) {
        synchronized (mMustLock) {
            boolean success;

            switch (event) {
                case device_disconnected:
                    ignore(event);
                    return null;
                case rscm_speed:
                    // RSCM packets keep arriving when idle, so they are dropped without logging.
                    return null; // don't complain RSCM
                case send_calib_success:
                    ignore(event);
                    return null;
                case send_calib_failed:
                    error(event);
                    return null;
                case user_start:
                    // Start sequence: write DEFAULT_CURVE, then select the running activity type.
                    // A helper is created only if both writes succeed; if the second one fails,
                    // the first one has already been issued and the state stays READY.
                    success = sendCalibration(DEFAULT_CURVE);

                    if (success) {
                        success = sendSetActivityTypeRunning();
                        if (success) {
                            L.i("user_start sendCalibration(DEFAULT_CURVE) OK");

                            // Null means the caller wants the internal GPS; see the two
                            // startAutoCalibration overloads.
                            SpeedProvider speedProvider = (SpeedProvider) data[0];
                            if (speedProvider == null) {
                                GpsConnector gpsConnector = new GpsConnector();
                                // The GpsConnector is started here and stopped in goto_READY
                                // because speedProviderInternal is true.
                                gpsConnector.start(mContext);
                                mMustLock.helper = new CalibHelper(gpsConnector, true);
                            } else {
                                mMustLock.helper = new CalibHelper(speedProvider, false);
                            }

                            notifyCalibrationStarted();
                            // lastResult is cleared so getLastCalibrationResult returns null while
                            // a run is in progress.
                            mMustLock.lastResult = null;
                            mMustLock.helper.currentCurve = DEFAULT_CURVE;

                            // SENDING waits for the answer to the default curve write; its success
                            // arrives with phaseCount 0, which moves to CALIBRATING.
                            setState(State.SENDING);
                            return Result.SUCCESS;
                        } else {
                            L.e("user_start sendSetActivityTypeRunning() FAILED");
                            return Result.CONNECTION_ERROR;
                        }
                    } else {
                        L.e("user_start sendCalibration(DEFAULT_CURVE) FAILED");
                        return Result.CONNECTION_ERROR;
                    }
                case user_stop:
                    ignore(event);
                    return null;
                case timer_tick:
                    // The poller is stopped in READY, so a tick here is logged as unexpected.
                    error(event);
                    return null;
                case user_reset:
                    // The result only reports the write request; the device's answer comes later
                    // through processPacket and notifyResetCalibration, and the state stays READY.
                    BTLEQueueResult queueResult = executeWriteCommand(TXCPR_ResetActivityCalibrationPacket.encodeReq(ActivityType.RUNNING),
                            Packet.Type.TXCPR_ResetActivityCalibrationPacket);

                    success = queueResult.success();
                    if (success) {
                        L.i("user_reset executeWriteCommand OK");
                        return Result.SUCCESS;
                    } else {
                        L.e("user_reset executeWriteCommand FAILED");
                        return Result.CONNECTION_ERROR;
                    }
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    private Result handleEvent_SENDING(Event event, Object[] data) {
        synchronized (mMustLock) {
            switch (event) {
                case device_disconnected:
                    goto_READY(Result.CONNECTION_ERROR);
                    return null;
                case rscm_speed:
                    ignore(event);
                    return null;
                case send_calib_success:
                    // Example: the default curve's ack arrives with phaseCount 0, which leads to
                    // CALIBRATING; after the first computed curve phaseCount is 1, so CALIBRATING
                    // again; after the second it is 2, which ends in SUCCESS.
                    if (mMustLock.helper.phaseCount >= NUMBER_CALIBRATION_PHASES) {
                        goto_READY(Result.SUCCESS);
                    } else {
                        setState(State.CALIBRATING);
                    }
                    return null;
                case send_calib_failed:
                    // A device-side rejection ends the run with DEVICE_ERROR, unlike a failed
                    // write, which ends with CONNECTION_ERROR.
                    goto_READY(Result.DEVICE_ERROR);
                    return null;
                case user_start:
                    return Result.BUSY;
                case user_stop:
                    goto_READY(Result.USER_CANCELLED);
                    return null;
                case timer_tick:
                    final long pollMs = mPoller.getPollCountMs();

                    if (pollMs % 5000 == 0) {
                        L.i("Still", getState());
                    }

                    // This relies on setState restarting the poller on entry to SENDING, so the
                    // count measures the wait for this write's answer.
                    if (pollMs > TIMEOUT_SEND_CALIB_MS) {
                        goto_READY(Result.TIMEOUT);
                    }

                    return null;
                case user_reset:
                    error(event);
                    return Result.BUSY;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    private void ignore(Event event) {
        // Debug-level counterpart of error for events that are harmless in the current state.
        L.d("Ignoring event", event, "in state", getState());
    }

    private void process_MAM_Packet(Packet packet) {
        synchronized (mMustLock) {

            // Runs in any state while a helper exists, including SENDING, so the estimate keeps
            // updating between phases.
            if (mMustLock.helper == null) {
                return;
            }

            // MAM_Packet or TXMAC_Packet
            final int accumGctMs;
            final int accumMotionCount;
            final long packetTimeMs;

            // TXMAC gives its fields directly; MAM gives ground contact time through its running
            // info and is used only in running mode.
            if (packet.getType().equals(Packet.Type.TXMAC_Packet)) {
                TXMAC_Packet txmacPakcet = (TXMAC_Packet) packet;
                packetTimeMs = txmacPakcet.getTimeMs();
                accumGctMs = txmacPakcet.getGctMs();
                accumMotionCount = txmacPakcet.getMotionCount();

            } else { // MAM_Packet
                MAM_Packet mamPacket = (MAM_Packet) packet;
                ActivityType activityType = mamPacket.getActivityType();

                if (activityType != ActivityType.RUNNING) {
                    L.i("process_MAM_Packet MAM not in running mode", activityType);
                    return;
                }

                MAM_RunningInfo info = (MAM_RunningInfo) mamPacket.getActivityInfo();
                packetTimeMs = mamPacket.getTimeMs();
                accumGctMs = info.getAccumGroundContactTimeMs();
                accumMotionCount = mamPacket.getMotionCount();
            }

            final SpeedProvider speedProvider = mMustLock.helper.speedProvider;
            SpeedProvider.Data refSpeedData = speedProvider.getSpeedData();
            if (refSpeedData == null) {
                L.w("process_MAM_Packet refSpeedData is null");
                return;
            }

            final double refSpeedKph = refSpeedData.getSpeed().asKilometersPerHour();

            // Same speed range and staleness rules as the RSCM path, checked here in the reverse
            // order.
            if (refSpeedKph < REF_SPEED_MIN_KPH) {
                L.e("process_MAM_Packet refSpeedKph too slow", refSpeedKph);
                return;
            } else if (refSpeedKph > REF_SPEED_MAX_KPH) {
                L.e("process_MAM_Packet refSpeedKph too fast", refSpeedKph);
                return;
            }

            long timeMsSinceRef = refSpeedData.getTime().asMillisecondsSinceRef();
            long timeDelta = System.currentTimeMillis() - timeMsSinceRef;
            if (Math.abs(timeDelta) > MAX_SPEED_DELTA_DIFFERENCE_MS) {
                L.e("process_MAM_Packet refSpeedData is stale ", Math.abs(timeDelta), "ms");
                return;
            }

            // The first valid packet only seeds the accumulators, with limits 0xFFFF for ground
            // contact time and 0xFF for motion count; no estimate can be made until a second
            // packet gives a delta.
            if (mMustLock.accumGctMs == null) {
                mMustLock.accumGctMs = new CodedValueAccumulator(accumGctMs, packetTimeMs, 0xFFFF);
                mMustLock.accumMotionCount = new CodedValueAccumulator(accumMotionCount, packetTimeMs, 0xFF);
                return;
            }

            mMustLock.accumGctMs.registerValue(accumGctMs, packetTimeMs);
            mMustLock.accumMotionCount.registerValue(accumMotionCount, packetTimeMs);

            // Deltas from the accumulators between this packet and the previous one they
            // registered.
            double gctMs = mMustLock.accumGctMs.getLastDelta();
            double numSteps = mMustLock.accumMotionCount.getLastDelta();

            // A packet with no new steps is skipped, which also avoids dividing by zero.
            if (numSteps > 0) {
                // use predicted curve
                if (mMustLock.helper.predictedCurve != null) {
                    // Ground contact time per step, scaled by 1/1000 before evaluation; for
                    // example 600 ms over 2 steps gives 300, and 0.3 is passed to getY.
                    double stepsPerMillisecond = gctMs / numSteps;
                    double yMps = mMustLock.helper.predictedCurve.getY(stepsPerMillisecond / 1000);

                    Speed calibratedSpeed = Speed.fromMetersPerSecond(yMps);
                    // Stored for the next progress notification and for getLastCalibratedSpeed;
                    // nothing is sent to the device from here.
                    mMustLock.helper.lastCalibratedSpeed = calibratedSpeed;
                }
            }
        }
    }

    private boolean sendCalibration(QuadraticCurveFitter.CurveParams curveParams) {
        L.i("sendCalibration", curveParams);

        // The curve is converted to CalibrationDataRun, and the data at index 0 is written for the
        // running activity type.
        CalibrationDataRun calibrationData = CalibrationDataRun.fromCurveParams(curveParams);

        final BTLEQueueResult queueResult = executeWriteCommand(TXCPR_SetActivityCalibrationPacket.encodeReq(
                ActivityType.RUNNING, 0, calibrationData.getData(0)),
                Packet.Type.TXCPR_SetActivityCalibrationPacket);

        // The return value reports only executeWriteCommand's result; the device's answer arrives
        // later as a TXCPR_SetActivityCalibrationPacket.
        return queueResult.success();
    }

    private boolean sendSetActivityTypeRunning() {
        L.i("sendSetActivityTypeRunning");
        final BTLEQueueResult queueResult = executeWriteCommand(TXCPR_SetActivityTypePacket.encodeReq(ActivityType.RUNNING),
                Packet.Type.TXCPR_SetActivityTypePacket);

        // Called only on user_start, after the default curve write has succeeded.
        return queueResult.success();
    }

    private State setState(State newState) {
        synchronized (mMustLock) {
            State oldState = mMustLock.state;
            // Setting the current state again does nothing, so the poller is not restarted and its
            // count is kept.
            if (mMustLock.state != newState) {
                mMustLock.state = newState;
                L.i("setState", oldState, ">>", newState);
                L.setPrefix(newState.toString());

                if (newState == State.READY) {
                    // The poller runs in CALIBRATING and SENDING and is restarted on each change
                    // between them.
                    mPoller.stop();
                } else {
                    mPoller.restart();
                }
            }
            // The previous state is returned even when nothing changed.
            return oldState;
        }
    }

    @Override
    public Speed getLastReferenceSpeed() {
        synchronized (mMustLock) {
            // Returns null once the run has ended, because goto_READY drops the helper along with
            // these values.
            return mMustLock.helper != null ? mMustLock.helper.lastRefSpeed : null;
        }
    }

    @Override
    public Speed getLastCurrentSpeed() {
        synchronized (mMustLock) {
            return mMustLock.helper != null ? mMustLock.helper.lastRscmSpeed : null;
        }
    }

    @Override
    public Speed getLastCalibratedSpeed() {
        synchronized (mMustLock) {
            return mMustLock.helper != null ? mMustLock.helper.lastCalibratedSpeed : null;
        }
    }

    @Override
    public Result sendResetCalibration() {
        L.i("sendResetCalibration");
        // Goes through the state machine, so this gives BUSY unless the state is READY.
        return handleEvent(Event.user_reset);
    }

    @Override
    public Result sendGetCalibration() {
        // Unlike reset, this does not check the state, so it can be sent during a run; the answer
        // reaches listeners through notifyGetCalibration.
        final BTLEQueueResult queueResult = executeWriteCommand(TXCPR_GetActivityCalibrationPacket.encodeReq(ActivityType.RUNNING, 0),
                Packet.Type.TXCPR_GetActivityCalibrationPacket);

        L.ie(queueResult.success(), "sendGetCalibration executeWriteCommand", queueResult);

        return queueResult.success() ? Result.SUCCESS : Result.CONNECTION_ERROR;
    }
}
