/*
 * Defines an asynchronous request-and-reply contract: each send method starts one exchange and the
 * answer arrives at the matching Listener callback with a success flag, while getActivityType
 * serves the last reported type without a request. Calibration travels as CalibrationData, which
 * carries its activity type, its bytes in numbered parts and a string form.
 */
package com.ralrevio.connector.capabilities;

/**
 * Reads and sets a device's activity type and the calibration it keeps per activity type.
 */
public interface ActivityControl extends Capability {

    /**
     * Calibration for one activity type, sent to the device in numbered parts.
     */
    public interface CalibrationData {

        public ActivityType getActivityType();

        /**
         * Returns the bytes of one part; how parts are numbered and how many there are is left to
         * the implementation.
         */
        public byte[] getData(int part);

        public String serialize();

    }

    public interface Listener {

        public void onGetActivityCalibration(boolean success, ActivityType activityType, CalibrationData calibrationData);

        public void onGetActivityType(boolean success, ActivityType activityType);

        public void onResetActivityCalibration(boolean success, ActivityType activityType);

        public void onSetActivityCalibration(boolean success, ActivityType activityType);

        /**
         * Both types are passed so a listener can tell whether the device really switched to the
         * requested type.
         */
        public void onSetActivityType(boolean success, ActivityType requestedActivityType, ActivityType currentActivityType);

    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    /**
     * @return the last activity type reported by the device, or null.
     */
    public ActivityType getActivityType();

    /**
     * The boolean methods report whether the request could be sent; the answer comes to the
     * listeners.
     */
    public boolean sendGetActivityCalibration(ActivityType activityType);

    public boolean sendGetActivityType();

    public boolean sendResetActivityCalibration(ActivityType activityType);

    public boolean sendSetActivityCalibration(CalibrationData calibrationData);

    public boolean sendSetActivityType(ActivityType activityType);

}
