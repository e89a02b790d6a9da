/*
 * Request and response interface for a bike trainer, and unlike the other capabilities it does not
 * extend Capability. Each send method has a matching Listener callback that reports a success flag
 * with the result. The getters return the same kinds of values (capabilities, temperature,
 * calibration, device and accelerometer info) without a request. The two constants are the markers
 * for unknown int and float values.
 */
package com.ralrevio.connector.capabilities;

public interface BikeTrainer {

    interface AccelerometerInfo {
        public int getXAxis();
        public int getYAxis();
        public int getZAxis();
    }

    interface CalibrationInfo {
        public int getSlope();
        public int getDpot();
        public double getTemperatureSlope();
        public double getStrainGaugeSlope();
    }

    interface DeviceInfo {
        public long getSerialNumber();
        public int getAntId();
    }

    interface Listener {
        public void onGetDeviceCapabilitiesResponse(boolean success, int flags);
        public void onGetTemperatureResponse(boolean success, int temperature);
        public void onGetCalibrationInfoResponse(boolean success, CalibrationInfo info);
        public void onGetDeviceInfoResponse(boolean success, DeviceInfo info);
        public void onGetAccelerometerInfoResponse(boolean success, AccelerometerInfo info);
        public void onTestOpticalResponse(boolean success);
    }

    /**
     * 0x80000000 equals Integer.MIN_VALUE, the most negative int.
     */
    public static final int BIKE_TRAINER_UNKNOWN_INT = 0x80000000;
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one, so tests for this
     * marker must compare against this constant rather than against a lower bound.
     */
    public static final float BIKE_TRAINER_UKNOWN_FLOAT = Float.MIN_VALUE;

    public int getDeviceCapabilities();
    public int getTemperature();
    public int getFactoryCalibrateStrainTicks();
    public CalibrationInfo getCalibrationInfo();
    public DeviceInfo getDeviceInfo();
    public AccelerometerInfo getAccelerometerInfo();

    public void addListener(Listener listener);
    public void removeListener(Listener listener);

    public void sendGetDeviceCapabilities();
    public void sendGetTemperature();
    public void sendGetCalibrationInfo();
    public void sendGetDeviceInfo();
    public void sendGetAccelerometerInfo();
}
