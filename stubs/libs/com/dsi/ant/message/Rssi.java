// Stand-in for the ANT radio SDK class Rssi.
package com.dsi.ant.message;

/** Signal strength of a received message. */
public class Rssi {

    public enum RssiMeasurementType {DBM}

    private final RssiMeasurementType measurementType;
    private final int rssiValue;

    public Rssi(RssiMeasurementType measurementType, int rssiValue) {
        this.measurementType = measurementType;
        this.rssiValue = rssiValue;
    }

    public RssiMeasurementType getMeasurementType() {
        return measurementType;
    }

    public int getRssiValue() {
        return rssiValue;
    }
}
