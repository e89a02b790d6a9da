/*
 * Keeps the latest accelerometer sample for a device and passes each new one to listeners. Samples
 * arrive only through onAccelerometerChanged, since processPacket ignores every packet. Each call
 * wraps the with-gravity and no-gravity arrays and the sensor timestamp in an AccelerometerData,
 * stores it in ML and calls each listener on the caller's thread while holding the ML lock. It
 * then registers the Accelerometer capability. getAccelerometerData returns that stored sample, or
 * null before the first one.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Accelerometer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AccelHelper extends CharacteristicHelper implements Accelerometer {

    private static final Logger L = new Logger("AccelHelper");

    /**
     * The arrays are kept as passed, without copying, so later writes by the caller show through.
     * Index 0, 1 and 2 are read as X, Y and Z, so each array needs at least three elements or the
     * getters throw ArrayIndexOutOfBoundsException.
     */
    private static class AccelerometerData extends CapabilityData implements Accelerometer.Data {

        private final float[] accel;
        private final float[] accel_nogravity;
        private final long timeNs;

        public AccelerometerData(TimeInstant timeInstant, float[] accel, float[] accel_nogravity, long timeNs) {
            super(timeInstant);
            this.accel = accel;
            this.accel_nogravity = accel_nogravity;
            this.timeNs = timeNs;
        }

        @Override
        public float getAccelerationX(boolean withGravity) {
            return withGravity ? accel[0] : accel_nogravity[0];
        }

        @Override
        public float getAccelerationY(boolean withGravity) {
            return withGravity ? accel[1] : accel_nogravity[1];
        }

        @Override
        public float getAccelerationZ(boolean withGravity) {
            return withGravity ? accel[2] : accel_nogravity[2];
        }

        @Override
        public long getTimeNs() {
            return timeNs;
        }

        @Override
        public String toString() {
            // Only the with-gravity array is printed; the no-gravity values are left out.
            return "AccelerometerData [" + Arrays.toString(accel) + ", timeNs=" + timeNs + "]";
        }

    }

    /**
     * Holder for state that is read or written only inside synchronized (ML), so the sample
     * written on one thread is seen by readers on another.
     */
    private static class MustLock {

        Accelerometer.Data data;

    }

    private final MustLock ML = new MustLock();

    /**
     * Copy-on-write set: a listener added twice is kept once, and notification loops iterate a
     * snapshot, so adding or removing during a callback does not disturb the loop.
     */
    final Set<Accelerometer.Listener> mListeners = new CopyOnWriteArraySet<>();

    public AccelHelper(Observer observer) {
        super(observer);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Accelerometer
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public Accelerometer.Data getAccelerometerData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    public void onAccelerometerChanged(float[] accelWithGravityDsec, float[] accelNoGravityDsec, long timeNs) {
        synchronized (ML) {

            // Listeners run while ML is held, so a slow listener delays getAccelerometerData
            // callers on other threads. A listener that calls back in on the same thread does not
            // deadlock, because Java monitors are reentrant.
            ML.data = new AccelerometerData(TimeInstant.now(), accelWithGravityDsec, accelNoGravityDsec, timeNs);
            notifyAccelerometerData(ML.data);
            // Called on every sample, after the listeners have received it.
            registerCapability(Capability.CapabilityType.Accelerometer);
        }

    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyAccelerometerData(Accelerometer.Data data) {
        for (Listener listener : mListeners) {
            listener.onAccelerometerData(data);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // CharacteristicHelper
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * This characteristic carries no packets of its own, so nothing is decoded here.
     */
    @Override
    public void processPacket(Packet packet) {
        // Unhandled
    }
}
