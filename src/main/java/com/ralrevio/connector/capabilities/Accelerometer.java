/*
 * Accelerometer capability: callers either read the latest sample through getAccelerometerData or
 * register listeners to be handed each Data, whose axis getters take a metric flag to choose units
 * and whose timestamp is in nanoseconds.
 */
package com.ralrevio.connector.capabilities;

public interface Accelerometer extends Capability {

    public interface Data extends Capability.Data {
        public float getAccelerationX(boolean metric);
        public float getAccelerationY(boolean metric);
        public float getAccelerationZ(boolean metric);
        public long getTimeNs();
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getAccelerometerData();

    public interface Listener {
        public void onAccelerometerData(Accelerometer.Data d);
    }
}
