package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Represents an advanced SpinDown capability for a sensor.
 * <p>
 * This advanced SpinDown controls the smart trainer's 'brake state', where
 * measurement is taken while the trainer's brake is on and off.
 * The results are provided back as a SpinDownResult containing braked
 * and unbraked results.
 * <p>
 * A SpinDown is a procedure used to calibrate a power meter based on measuring
 * the time taken for a wheel to spin-down after being accelerated.
 * <p>
 * This procedure may be referenced as 'zero-offset' and may still be referenced
 * internally in method names and SDK literature.
 */
public interface SpinDownAdvanced {

    /**
     * Time required to warm-up before starting the spindown.
     * Note that the warm up does nothing but extends the duration of the spindown.
     * The reported 'warm up' result is always the same for all warmups.
     */
    public static final TimePeriod WARM_UP_DURATION = TimePeriod.fromSeconds(3 * 60 /*mins*/);

    /**
     * The target speed to accelerate the trainer during both brake-off and
     * brake on spindowns.
     * After reaching the final limit 'dampning' occurs until measurements can be taken.
     * Therefore the recorded measures begin only after the peak waveform flattens out
     * near the top.
     */
    public static final Speed SPINUP_TARGET_SPEED = Speed.fromKph(36);

    /**
     * Results of one phase, brake off or brake on. A spindown run with braking yields two of
     * these.
     */
    public static interface SpinDownResult {
        public String getSerialNumber();

        public String getFirmwareVersion();

        /**
         * The temperature near the onset of the spindown.
         *
         * @return the temperature in degrees Celsius.
         */
        public float getResultTemp();

        /**
         * The time taken for the power read on the sensor to drop to 0W
         * during the spindown.
         * <p>
         * This is generally in milliseconds but represented with float unit.
         *
         * @return the spindown time measurement.
         */
        public float getResultTime();

        /**
         * The zero offset that should be applied to the torque.
         * Sign convention should be:
         * Reported Torque = Measured Torque + Measured Torque Offset
         *
         * @return the torque offset value in sensor units.
         */
        public int getResultOffset();
    }

    /**
     * Spindown phases in the order a braked run passes through them. A run with withBraking false
     * never reaches the two BRAKE_ON states.
     */
    public static enum State {
        /**
         * Idle, with no spindown running.
         */
        READY,             // Ready/Idle
        /**
         * Warm-up phase. getWarmupTimeRemaining is non-null only during this state.
         */
        WARMING_UP,        // Warming up
        /**
         * Accelerating toward SPINUP_TARGET_SPEED with the brake off.
         */
        BRAKE_OFF_SPINUP,  // Spinning up with brake off
        /**
         * Slowing down freely with the brake off while the measurement is taken.
         */
        BRAKE_OFF_SPINDOWN,// Spinning down with brake off
        /**
         * Accelerating toward SPINUP_TARGET_SPEED again with the brake on.
         */
        BRAKE_ON_SPINUP,   // Spinning up with brake on
        /**
         * Slowing down with the brake on while the measurement is taken.
         */
        BRAKE_ON_SPINDOWN, // Spinning down with brake ON
        /**
         * Results are being calculated and received, after both spindowns have finished.
         */
        FINALIZING         // Calculating and receiving results,
    }

    /**
     * Why an advanced spindown stopped. Each phase has its own failure codes, so the code shows
     * where the sequence broke. REQUEST_FAILED means the command was never sent, RSP_TIMEOUT means
     * no reply came back, and RSP_FAILED means the sensor replied with a failure.
     */
    public static enum ErrorCode {
        /***
         * The power data feed from the Kickr stopped.
         */
        KICKR_NOT_PROVIDING_DATA,
        /**
         * A user aborted transaction.
         */
        ABORTED,
        /**
         * Too much resistance is holding the flywheel back from speed.
         * The user should stop pedaling or stop forcing the brake on.
         */
        CONTINUED_SPEEDUP_DURING_SPINDOWN,
        /**
         * Request failure because sending the command to the sensor failed.
         */
        START_WARMUP_REQUEST_FAILED,
        /**
         * Request failure because sending the command to the sensor failed.
         */
        START_BRAKE_OFF_REQUEST_FAILED,
        /**
         * Request failure because sending the command to the sensor failed.
         */
        START_BRAKE_ON_REQUEST_FAILED,
        /**
         * Request failure because sending the command to the sensor failed.
         */
        SET_BRAKE_STRENGTH_REQUEST_FAILED,
        /**
         * No response ITT was received.
         */
        START_WARMUP_RSP_TIMEOUT,
        /**
         * No response ITT was received.
         */
        START_BRAKE_OFF_RSP_TIMEOUT,
        /**
         * No response ITT was received.
         */
        START_BRAKE_ON_RSP_TIMEOUT,
        /**
         * No response ITT was received.
         */
        SET_BRAKE_STRENGTH_RSP_TIMEOUT,
        /**
         * The sensor responded with a status code failure to a request.
         */
        START_WARMUP_RSP_FAILED,
        /**
         * The sensor responded with a status code failure to a request.
         */
        START_BRAKE_OFF_RSP_FAILED,
        /**
         * The sensor responded with a status code failure to a request.
         */
        START_BRAKE_ON_RSP_FAILED,
        /**
         * The sensor responded with a status code failure to a request.
         */
        SET_BRAKE_STRENGTH_RSP_FAILED,
        /**
         * Timed out waiting for spinup to reach target speed during
         * the Brake Off procedure.
         */
        BRAKE_OFF_SPINUP_TIMEOUT,
        /**
         * Timed out waiting for spinup to reach target speed during
         * the Brake On procedure.
         */
        BRAKE_ON_SPINUP_TIMEOUT,
        /**
         * Timed out waiting for the brake off spindown.
         */
        BRAKE_OFF_SPINDOWN_TIMEOUT,
        /**
         * Timed out waiting for the brake on spindown.
         */
        BRAKE_ON_SPINDOWN_TIMEOUT,
    }

    /**
     * Callbacks for the advanced spindown. State changes come through onSpinDownStateChanged.
     * Results and the brake factor come through their own methods, and any failure ends the run
     * through onSpindownFailed.
     */
    public interface Listener {
        /**
         * Whenever the spindown state changes, this will occur.
         *
         * @param state the new state.
         */
        public void onSpinDownStateChanged(State state);

        /**
         * The results from a successful brake-off spindown.
         *
         * @param spinDownResult
         */
        public void onBrakeOffSpindownComplete(SpinDownResult spinDownResult);

        /**
         * The results from a successful brake-on spindown.
         *
         * @param spinDownResult
         */
        public void onBrakeOnSpindownComplete(SpinDownResult spinDownResult);

        /**
         * This is always called between the foregoing events.
         *
         * @param brakeFactor a value between [0.0, 1.0]
         */
        public void onBrakeFactorCalculated(double brakeFactor);

        /**
         * When a failure event occurs, this will be received.
         *
         * @param errorCode
         */
        public void onSpindownFailed(ErrorCode errorCode);
    }

    /**
     * Handshake for brake off spindown. Will start the warmup because
     * warmup is required as a preliminary step to any spindown.
     * <p>
     * After warmup is a brake off calibration:
     * - Sends the sensor to maximum pedal spin at 36km/h
     * - Cuts off braking and lets the pedals spin-down free
     * - Returns the results
     * <p>
     * The speed sent to and from the sensor is in rpm whereas
     * the speed API is provided using meter/second where:
     * <p>
     * 36 km/h -> 170 rpm
     *
     * @param withBraking whether or not to include braking in the spindown sequence.
     * @return true if the request was sent to the sensor successfully.
     */
    public boolean startSpindown(boolean withBraking);

    /**
     * Sends a request to the sensor to abort any in-progress spindown while
     * it is being accomplished.
     * If a failure occurs in communications with the sensor, the procedure cannot be
     * aborted at this time.
     * Results will either be an abort and/or results depending on communications failure.
     * <p/>
     * Note that because the re-engagement to the roller is done instantly after the interrupt,
     * the roller cannot be aborted within a braking spindown when a sudden roller acceleration is
     * detected. The ErrorCode can be received to indicate such a condition.
     *
     * @return true if the request was sent to the sensor successfully.
     */
    public boolean abortSpindown();

    /**
     * @return true if a spindown is in progress.
     */
    public boolean isSpindownInProgress();

    /**
     * Provides an estimate of the length of time remaining for the warm up.
     * This is provided as a convenience as the warm up event will only occur when
     * the spindown state changes to WarmingUp.
     * <p>
     * The client may periodically poll for the time remaining while a warm up
     * is occurring. During this period, the time will be updated at some
     * predictable interval.
     *
     * @return a time period representing the time remaining, or null if warmup is not in progress.
     */
    public TimePeriod getWarmupTimeRemaining();

    /**
     * Get the resulting spindown brake factor from the last brake on
     * spindown.
     * <p>
     * The return value is a brake factor within the range [0.0, 1.0].
     * If no brake factor has been previously calculated, a brake factor
     * of 1.0 (full brake) is returned.
     *
     * @return the last calculated brake factor as a percentage.
     */
    public double getLastBrakeFactor();

    /**
     * Get the last brake off spindown results.
     * Callers can be guaranteed that two spindown results (one with brake on, and
     * one with brake off) will be returned when the spindown completes.
     *
     * @return final brake off spindown results, or null if no results are available.
     */
    public SpinDownResult getLastBrakeOffSpinDownResult();

    /**
     * Get the last brake on spindown results.
     * Callers can be guaranteed that two spindown results (one with brake on, and
     * one with brake off) will be returned when the spindown completes.
     *
     * @return final brake on spindown results, or null if no results are available.
     */
    public SpinDownResult getLastBrakeOnSpinDownResult();

    /**
     * Resets the brake strength to its default value.
     *
     * @return true if the reset succeeded.
     */
    public boolean resetBreakStrengthToDefault();

    /**
     * Register a callback Listener
     *
     * @param listener the Listener to provide callbacks to.
     */
    public void addListener(Listener listener);

    /**
     * Remove a callback Listener
     *
     * @param listener the Listener to remove.
     */
    public void removeListener(Listener listener);

    /**
     * The current device speed for spinning up or down.
     * <p>
     * The value will only be valid and non-null if results from a sensor
     * are being received, but may represent a previous value.
     *
     * @return the last received device speed when the sensor is in any
     * active state, or null if the speed is unknown.
     */
    public Speed getCurrentBikeSpeed();

    /**
     * The current spindown state as changed from the abstract
     * spindown state machine.
     *
     * @return the current spindown state.
     */
    public State getSpindownState();
}
