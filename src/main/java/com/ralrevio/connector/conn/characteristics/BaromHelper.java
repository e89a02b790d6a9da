/*
 * Turns barometric pressure readings into a pressure value and two elevation estimates, and
 * publishes the latest sample. Readings come from DWE packets through processPacket, or straight
 * through onPressureChanged. Each sample's standard elevation uses
 * ElevationHelper.DEFAULT_STD_PRESSURE as the reference. Its calibrated elevation uses
 * ML.calibPressure, once one of the calibrateElevation overloads has set it. The sample is stored
 * in ML, the capability is registered and listeners are called on the caller's thread while the
 * lock is held.
 */
package com.ralrevio.connector.conn.characteristics;

import android.hardware.SensorManager;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.ElevationHelper;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.PressureCapability;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BaromHelper extends CharacteristicHelper implements PressureCapability {

    private static final Logger L = new Logger("BaromHelper");

    /**
     * calibElev stays null for samples taken before any calibration; stdElev is always set.
     */
    static class PressureCapabilityData extends CapabilityData implements PressureCapability.Data {

        private final Pressure pressure;
        private final Distance stdElev;
        private final Distance calibElev;
        private final long timeNs;

        public PressureCapabilityData(TimeInstant timeInstant, Pressure pressure, Distance stdElev, Distance calibElev, long timeNs) {
            super(timeInstant);
            this.pressure = pressure;
            this.stdElev = stdElev;
            this.calibElev = calibElev;
            this.timeNs = timeNs;
        }

        @Override
        public Distance getCalibratedElevation() {
            return calibElev;
        }

        @Override
        public Pressure getPressure() {
            return pressure;
        }

        @Override
        public Distance getStandardElevation() {
            return stdElev;
        }

        @Override
        public long getTimeNs() {
            return timeNs;
        }

        @Override
        public String toString() {
            return "PressureCapabilityData [pressure=" + pressure + ", stdElev=" + stdElev + ", calibElev=" + calibElev + "]";
        }
    }

    /**
     * Holder for state that is read or written only inside synchronized (ML). calibPressure is the
     * calibration reference, and data is the latest sample.
     */
    private static class MustLock {

        Pressure calibPressure;
        PressureCapability.Data data;

    }

    private final MustLock ML = new MustLock();

    final Set<PressureCapability.Listener> mListeners = new CopyOnWriteArraySet<>();

    public BaromHelper(Observer observer) {
        super(observer);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // PressureCapability
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean calibrateElevation(Distance currentElevation) {
        L.i("calibrateElevation currentElevation=", currentElevation);

        // Reads the latest sample under its own lock, so this overload fails and returns false
        // until at least one pressure reading has arrived.
        final PressureCapability.Data data = getPressureData();

        if (data != null) {
            synchronized (ML) {
                // Only the reference pressure changes; the stored sample is not recomputed, so
                // calibrated elevations change from the next reading on.
                ML.calibPressure = ElevationHelper.calcStandardPressure(data.getPressure(), currentElevation);
                L.i("calibrateElevation new calibPressure=", ML.calibPressure);
                return true;
            }
        } else {
            L.w("calibrateElevation cannot calibrate at this time");
            return false;
        }
    }

    @Override
    public boolean calibrateElevation(Distance currentElevation, Pressure currentPressure) {
        L.i("calibrateElevation elevation=", currentElevation, "pressure=", currentPressure);

        synchronized (ML) {
            ML.calibPressure = ElevationHelper.calcStandardPressure(currentPressure, currentElevation);
            L.i("calibrateElevation new calibPressure=", ML.calibPressure);
            return true;
        }
    }

    @Override
    public PressureCapability.Data getPressureData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    public void onPressureChanged(double millibar, long timeNs) {
        synchronized (ML) {

            final float stdPressureMB = (float) ElevationHelper.DEFAULT_STD_PRESSURE.asMillibar();
            // SensorManager.getAltitude gives metres above the level where the reference pressure
            // holds. For example, reference 1013.25 and reading 1013.25 give 0 m, and a lower
            // reading gives a positive height.
            final float altitudeMeters = SensorManager.getAltitude(stdPressureMB, (float) millibar);
            final Distance stdElevation;
            final Distance calibElevation;

            stdElevation = Distance.fromMeters(altitudeMeters);

            // Without a calibration the calibrated elevation is null, not a copy of the standard
            // one.
            if (ML.calibPressure != null) {
                calibElevation = Distance.fromMeters(SensorManager.getAltitude((float) ML.calibPressure.asMillibar(), (float) millibar));
            } else {
                calibElevation = null;
            }

            ML.data = new PressureCapabilityData(TimeInstant.now(), Pressure.fromMillibar(millibar), stdElevation, calibElevation, timeNs);
            // Listeners run while ML is held, so a slow listener delays calibrateElevation and
            // getPressureData on other threads.
            registerCapability(Capability.CapabilityType.PressureCapability);
            notifyPressureData(ML.data);

        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Called synchronously on the thread that delivered the reading, not posted to a handler.
     */
    private void notifyPressureData(PressureCapability.Data data) {
        L.v("notifyPressureData", data);
        for (PressureCapability.Listener listener : mListeners) {
            listener.onPressureData(data);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // CharacteristicHelper
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
            case DWE_Packet: {
                DWE_Packet p = (DWE_Packet) packet;
                Double newtonsPerMeterSquard = p.getPressure();
                // A DWE packet without a pressure value produces no sample and leaves the last one
                // in place.
                if (newtonsPerMeterSquard != null) {
                    // The timestamp is taken when the packet is handled, not read from the packet.
                    onPressureChanged(Pressure.convertNewtonPerMeterSquaredToMillibar(newtonsPerMeterSquard), System.nanoTime());
                }
                break;
            }
            default:
                break;
        }
    }

}
