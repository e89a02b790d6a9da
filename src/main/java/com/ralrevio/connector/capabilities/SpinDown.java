package com.ralrevio.connector.capabilities;

/**
 * Represents a SpinDown capability for a sensor.
 * <p>
 * A SpinDown is a procedure used to calibrate a power meter based on measuring
 * the time taken for a wheel to spin-down after being accelerated.
 * <p>
 * This procedure may be referenced as 'zero-offset' and may still be referenced
 * internally in method names and SDK literature.
 */
public interface SpinDown {

    /**
     * Reasons a basic spindown can fail.
     */
    public enum ErrorCode {
        /**
         * Reported when the wheel gains speed when it should be slowing down.
         */
        CONTINUED_SPEEDUP_DURING_SPINDOWN,
        /**
         * Reported when the connection to the sensor fails during the spindown.
         */
        BLUETOOTH_CONNECTIVITY_ERROR,
    }

    /**
     * Results of one basic spindown, together with the serial number and firmware version of the
     * unit that produced them.
     */
    public interface SpinDownResult {
        /**
         * Serial number of the unit that produced this result.
         */
        public String getSerialNumber();

        /**
         * Firmware version of the unit that produced this result.
         */
        public String getFirmwareVersion();

        /**
         * Temperature reported with this result.
         */
        public float getResultTemp();

        /**
         * Spindown time reported with this result.
         */
        public float getResultTime();

        /**
         * Offset reported with this result.
         */
        public int getResultOffset();
    }

    /**
     * Spindown callbacks. A started run ends in either onSpindownComplete or onSpindownFailed.
     */
    public interface Listener {
        /**
         * Called when the spindown begins.
         */
        public void onSpindownStarted();

        /**
         * Called with the results once the spindown finishes.
         */
        public void onSpindownComplete(SpinDownResult spinDownResult);

        /**
         * Called with the reason when the spindown cannot finish.
         */
        public void onSpindownFailed(ErrorCode errorCode);
    }

    /**
     * Returns whether the start request was sent, not whether the spindown succeeded. The outcome
     * arrives through the Listener.
     */
    public boolean sendStartSpinDown();

    /**
     * True while a spindown is running.
     */
    public boolean isSpindownInProgress();

    /**
     * The most recent spindown result.
     */
    public SpinDownResult getLastSpinDownResult();

    /**
     * Registers a listener for spindown events.
     */
    public void addListener(Listener listener);

    /**
     * Stops a listener from receiving spindown events.
     */
    public void removeListener(Listener listener);
}
