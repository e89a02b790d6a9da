/*
 * Decodes cumulative crank and wheel revolution counters, with their rolling event timers, into
 * speeds and running totals. processPacket takes the ML lock and hands a crank packet to the crank
 * processor and a wheel packet to the wheel processor; a packet that is both reaches both. Each
 * processor keeps wrap-aware accumulators for the count and the timer and computes rpm from the
 * wrapped deltas between events. It drops readings above its rpm ceiling, and once the timer has
 * stayed still for its auto-zero period it repeats its last sample with the speed forced to zero.
 * Samples are stored for the getters and posted to the listener sets on the callback handler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;
import com.ralrevio.connector.util.CodedTimeAccumulator;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class CrankWheelRevsHelper extends CharacteristicHelper implements CrankRevs, WheelRevs {
    private static final Logger L = new Logger("CrankWheelRevsHelper");

    /**
     * Ceilings for a plausible rpm: a computed speed at or above these is treated as a spike and
     * not accumulated.
     */
    private static final double MAX_CRANK_RPM = 600;
    private static final double MAX_WHEEL_RPM = 3000;

    /**
     * Wheel counterpart of CrankRevsData, with a long raw count so that values up to the 32-bit
     * wheel mask fit.
     */
    private static class WheelRevsData extends CapabilityData implements WheelRevs.Data {
        
        private final long mDeviceTimeMs;
        private final long mWheelRevs;
        private final AngularSpeed mWheelSpeed;
        
        private final long mAccumWheelRevs;
        private final TimePeriod mAccumWheelRevsPeriod;
        
        public WheelRevsData(TimeInstant now, long deviceTimeMs, long wheelRevs, AngularSpeed wheelSpeed, long accumWheelRevs, TimePeriod accumWheelRevsPeriod) {
            super(now);
            
            mDeviceTimeMs = deviceTimeMs;
            mWheelRevs = wheelRevs;
            mWheelSpeed = wheelSpeed;
            
            mAccumWheelRevs = accumWheelRevs;
            mAccumWheelRevsPeriod = accumWheelRevsPeriod;
        }
        
        public WheelRevsData copy(TimeInstant now) {
            return new WheelRevsData(now, mDeviceTimeMs, mWheelRevs, mWheelSpeed, mAccumWheelRevs, mAccumWheelRevsPeriod);
        }
        
        /**
         * Keeps the counts and period and swaps only the receive time and speed; the auto-zero
         * path passes zero here.
         */
        public WheelRevsData copy(TimeInstant now, AngularSpeed speed) {
            return new WheelRevsData(now, mDeviceTimeMs, mWheelRevs, speed, mAccumWheelRevs, mAccumWheelRevsPeriod);
        }

        @Override
        public long getAccumWheelRevs() {
            return getAccumulatedWheelRevs();
        }
        
        @Override
        public long getAccumulatedWheelRevs() {
            return mAccumWheelRevs;
        }

        @Override
        public TimePeriod getAccumWheelRevsPeriod() {
            return getAccumulationPeriod();
        }

        @Override
        public TimePeriod getAccumulationPeriod() {
            return mAccumWheelRevsPeriod;
        }

        @Override
        public long getDeviceTimeMs() {
            return mDeviceTimeMs;
        }

        @Override
        public long getWheelRevs() {
            return mWheelRevs;
        }

        @Override
        public AngularSpeed getWheelSpeed() {
            return mWheelSpeed;
        }
        
        @Override
        public String toString() {
            return "WheelRevs.Data [revs=" + mAccumWheelRevs + " accumPeriodMs=" + mAccumWheelRevsPeriod.asMs() +
                    " devTimeMs=" + mDeviceTimeMs + " devRevs=" + mWheelRevs + " wheelSpd=" + mWheelSpeed + " " + getTimeMs() + "]";
        }
    }
    
    /**
     * Holds the shared decoding logic for one counter; subclasses decide which sample to build and
     * which listeners to tell. A processor has no accumulators until its first add, which is what
     * hasCrankRevs and hasWheelRevs test.
     */
    private abstract class RevsProcessor {
        final double cfgMaxRpm;
        final Logger L;
        
        CodedValueAccumulator revsAccumulator;
        CodedTimeAccumulator deviceTimeAccumulator;
        
        /**
         * Not final, so setCrankRevsAutoZeroTime and setWheelRevsAutoZeroTime can change it
         * between packets while holding ML.
         */
        TimePeriod autoZeroPeriod;

        RevsProcessor(TimePeriod autoZeroPeriod, double cfgMaxRpm, String name) {
            this.autoZeroPeriod = autoZeroPeriod;
            this.cfgMaxRpm = cfgMaxRpm;
            this.L = new Logger("CrankWheelRevsHelper-" + name);
        }
        
        /**
         * Zero until the first packet creates the timer accumulator.
         */
        long getAccumCrankRevsPeriodMs() {
            return (deviceTimeAccumulator != null) ? deviceTimeAccumulator.getAccumDeviceTimeMs() : 0;
        }

        /**
         * revsMaxValue and timerMaxValue act as counter masks, so each value wraps from that mask
         * back to zero. Each packet takes one of three paths, chosen by its timer value: first
         * packet, changed timer, or unchanged timer.
         */
        void add(long timeMs, long revsValue, long revsMaxValue, int timerValue, int timerMaxValue, int timerTicksPerSecond) {
            
            TimeInstant now = TimeInstant.fromMs(timeMs);
            
            if (deviceTimeAccumulator == null) {
                // First packet
                revsAccumulator = new CodedValueAccumulator(revsValue, timeMs, revsMaxValue);
                int timerMaxSecs = (timerMaxValue / timerTicksPerSecond) * 1000;
                deviceTimeAccumulator = new CodedTimeAccumulator(timerMaxSecs, timerTicksPerSecond, L.getTag());
                deviceTimeAccumulator.add(timerValue, timeMs);
                
                // The first packet can't give a speed because there is no earlier event to compare
                // with. It reports zero speed, zero accumulated revolutions and a zero period, and
                // it sets data, which the unchanged-timer path later copies.
                onData(now, revsValue, deviceTimeAccumulator.getAccumDeviceTimeMs(), AngularSpeed.ZERO, 0, TimePeriod.ZERO);
                
            } else if (deviceTimeAccumulator.getDeviceTimeTicks() != timerValue) {
                // Changed packet
                
                final long deltaRevs = (revsValue - revsAccumulator.getLastValue() & revsMaxValue);
                // Subtraction binds tighter than &, so both deltas are (new minus last) masked to
                // the counter width, which absorbs a wrap: with a 65535 mask, a count going from
                // 65530 to 4 gives 10. With 2 revolutions over 1024 ticks at 1024 ticks per
                // second, deltaTimeSecs is 1.0 and spdRpm is 60 * 2 / 1.0 = 120.
                final double deltaTimeSecs = (1.0 * (timerValue - deviceTimeAccumulator.getDeviceTimeTicks() & timerMaxValue)) / timerTicksPerSecond;
                final double spdRpm = (60 * (deltaRevs / deltaTimeSecs));
                
                // Only a speed under the ceiling is accumulated; with the crank ceiling of 600, 11
                // revolutions in 1 s (660 rpm) is rejected.
                if (spdRpm < cfgMaxRpm) {
                    
                    revsAccumulator.registerValue(revsValue, timeMs);
                    deviceTimeAccumulator.add(timerValue, timeMs);
                            
                    // The correction changes only the reported speed; the accumulated revolutions
                    // still come from the raw counter.
                    double correctSpdRpm = correctRevsPerMin(spdRpm);
                    
                    onData(now, revsValue, deviceTimeAccumulator.getAccumDeviceTimeMs(), AngularSpeed.fromRpm(correctSpdRpm), 
                            revsAccumulator.getAccumulatedValue(), TimePeriod.fromMs(deviceTimeAccumulator.getAccumDeviceTimeMs()));
                    
                } else {
                    L.w("add spike rpm=", spdRpm, "deltaRevs=", deltaRevs, "deltaTimeSec=", deltaTimeSecs, "resetting");
                    // On a spike the count goes to adjust instead of registerValue, and the timer
                    // accumulator is not advanced. The next packet's time delta is therefore taken
                    // from the last accepted tick value, and no sample is sent for this packet.
                    revsAccumulator.adjust(revsValue, timeMs);
                }
                
            } else {
                // Unchanged packet
                
                final long unchangeDeltaTimeMs = timeMs - revsAccumulator.getLastChangeTimeMs();
                // An unmoved timer means no new event. Once the time since the revolution
                // accumulator's last change reaches autoZeroPeriod, the last sample is resent with
                // zero speed; otherwise it is resent unchanged with the new receive time. With a
                // 3000 ms period, a repeat 2500 ms after the last change keeps the old speed and
                // one at 3000 ms zeroes it. This fires again on each later unchanged packet until
                // the timer moves.
                if (unchangeDeltaTimeMs >= autoZeroPeriod.asMs()) {
                    L.i("add time-based auto-zero detected");
                    updateTimeAndAutoZero(now);
                    onAutoZeroDetected(); 
                    
                } else {
                    updateTime(now);
                }
            }
        }
        
        abstract void updateTimeAndAutoZero(TimeInstant now);
        abstract void updateTime(TimeInstant now);
        abstract void onData(TimeInstant now, long revs, long deviceTimeMs, AngularSpeed spd, long accumRevs, TimePeriod accumRevsPeriod);
        
        /**
         * Identity by default; the crank processor overrides it.
         */
        double correctRevsPerMin(double revsPerMin) {
            return revsPerMin;
        }
    }
    
    private class CrankRevsProcessor extends RevsProcessor {
        private CrankRevsData data;

        CrankRevsProcessor() {
            super(CrankRevs.AUTO_ZERO, MAX_CRANK_RPM, "Crank");
        }
        
        /**
         * Crank counts and crank timer ticks are both masked with 65535 here.
         */
        void add(CrankRevsPacket packet, long timeMs) {
            super.add(timeMs, packet.getCrankRevs(), 65535L, packet.getCrankRevsTicks(), 65535, packet.getCrankRevsTicksPerSecond());
        }
        
        @Override
        void onData(TimeInstant now, long revs, long deviceTimeMs, AngularSpeed spd, long accumRevs, TimePeriod accumRevsPeriod) {
            data = new CrankRevsData(now, deviceTimeMs, (int) revs, spd, accumRevs, accumRevsPeriod);
            // The capability is registered only once a positive speed is seen, so a sensor that
            // only ever repeats its first packet never registers it.
            if (spd.isPositive()) {
                CrankWheelRevsHelper.this.registerCapability(Capability.CapabilityType.CrankRevs);
            }
            CrankWheelRevsHelper.this.notifyCrankRevsData(data);
        }

        @Override
        void updateTimeAndAutoZero(TimeInstant now) {
            // data is non-null here, because the first packet always goes through onData before
            // this path can run.
            data = data.copy(now, AngularSpeed.ZERO);
            CrankWheelRevsHelper.this.notifyCrankRevsData(data);
        }

        @Override
        void updateTime(TimeInstant now) {
            data = data.copy(now);
            CrankWheelRevsHelper.this.notifyCrankRevsData(data);
        }
        
        @Override
        double correctRevsPerMin(double revsPerMin) {
            // For one product type a linear correction is applied, so 100 rpm becomes 0.8652 * 100
            // + 5.2617 = 91.78; every other product type reports the measured rate.
            ProductType productType = CrankWheelRevsHelper.this.getObserver().getProductType();
            if (productType.equals(ProductType.KINETIC_IN_RIDE)) {
                return (0.8652 * revsPerMin) + 5.2617;
            } else {
                return revsPerMin;
            }
        }
    }
    
    private class WheelRevsProcessor extends RevsProcessor {
        private WheelRevsData data;

        WheelRevsProcessor() {
           super(WheelRevs.AUTO_ZERO, MAX_WHEEL_RPM, "Wheel");
        }
        
        void add(WheelRevsPacket packet, long timeMs) {
            // Wheel counts use a 32-bit mask, while the wheel timer keeps the 65535 mask.
            super.add(timeMs, packet.getWheelRevs(), 4294967295L, packet.getWheelRevsTicks(), 65535, packet.getWheelRevsTicksPerSecond());
        }
        
        @Override
        void onData(TimeInstant now, long revs, long deviceTimeMs, AngularSpeed spd, long accumRevs, TimePeriod accumRevsPeriod) {
            data = new WheelRevsData(now, deviceTimeMs, revs, spd, accumRevs, accumRevsPeriod);
            if (spd.isPositive()) {
                CrankWheelRevsHelper.this.registerCapability(Capability.CapabilityType.WheelRevs);
            }
            CrankWheelRevsHelper.this.notifyWheelRevsData(data);
        }

        @Override
        void updateTimeAndAutoZero(TimeInstant now) {
            data = data.copy(now, AngularSpeed.ZERO);
            CrankWheelRevsHelper.this.notifyWheelRevsData(data);
        }

        @Override
        void updateTime(TimeInstant now) {
            data = data.copy(now);
            CrankWheelRevsHelper.this.notifyWheelRevsData(data);
        }
    }
    
    /**
     * Called from add while ML is held, on each unchanged packet past a processor's auto-zero
     * period, so implementations run under that lock.
     */
    protected abstract void onAutoZeroDetected();

    /**
     * Both processors, with all their accumulators and samples, are read or written only while
     * synchronized on ML.
     */
    private class MustLock {
        final CrankRevsProcessor crankRevsProcessor = new CrankRevsProcessor();
        final WheelRevsProcessor wheelRevsProcessor = new WheelRevsProcessor();
    }

    private final CopyOnWriteArraySet<CrankRevs.Listener> crankRevsListeners = new CopyOnWriteArraySet<CrankRevs.Listener>();
    private final CopyOnWriteArraySet<WheelRevs.Listener> wheelRevsListeners = new CopyOnWriteArraySet<WheelRevs.Listener>();
    private final MustLock ML = new MustLock();

    public CrankWheelRevsHelper(Observer observer) {
        super(observer);
    }

    /////////////////////////////////////////////////////////////////////////
    // CrankRevs / WheelRevs
    /////////////////////////////////////////////////////////////////////////    

    @Override
    public void addListener(CrankRevs.Listener listener) {
    	crankRevsListeners.add(listener);
    }

    @Override
    public void addListener(WheelRevs.Listener listener) {
    	wheelRevsListeners.add(listener);
    }
    
    public long getAccumCrankRevsPeriodMs() {
        synchronized (ML) {
            return ML.crankRevsProcessor.getAccumCrankRevsPeriodMs();
        }
    }
    
    public long getAccumWheelRevsPeriodMs() {
        synchronized (ML) {
            // Same as getAccumCrankRevsPeriodMs but for the wheel processor: zero before the first
            // wheel packet.
            return (ML.wheelRevsProcessor.deviceTimeAccumulator != null) ? ML.wheelRevsProcessor.deviceTimeAccumulator.getAccumDeviceTimeMs() : 0;
        }
    }

    @Override
    public CrankRevs.Data getCrankRevsData() {
        synchronized (ML) {
            return ML.crankRevsProcessor.data;
        }
    }

    @Override
    public WheelRevs.Data getWheelRevsData() {
        synchronized (ML) {
            return ML.wheelRevsProcessor.data;
        }
    }
    
    /**
     * True once a crank packet with counts has been processed, even if no positive speed has been
     * seen yet.
     */
    public boolean hasCrankRevs() {
        synchronized (ML) {
            return ML.crankRevsProcessor.revsAccumulator != null;
        }
    }
    
    public boolean hasWheelRevs() {
        synchronized (ML) {
            return ML.wheelRevsProcessor.revsAccumulator != null;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        // Receive time is taken from the packet, so sample times and auto-zero timing follow the
        // packet timestamps.
        long timeMs = packet.getTimeMs();
        synchronized (ML) {
            if (packet instanceof CrankRevsPacket) {
                CrankRevsPacket crankRevsPacket = (CrankRevsPacket) packet;
                // Packets without counts are skipped, so they never reach the timer or revolution
                // accumulators.
                if (crankRevsPacket.hasCrankRevs()) {
                    ML.crankRevsProcessor.add(crankRevsPacket, timeMs);
                }
            }

            if (packet instanceof WheelRevsPacket) {
                WheelRevsPacket wheelRevsPacket = (WheelRevsPacket) packet;
                if (wheelRevsPacket.hasWheelRevs()) {
                    ML.wheelRevsProcessor.add(wheelRevsPacket, timeMs);
                }
            }
        }
    }

    @Override
    public void removeListener(CrankRevs.Listener listener) {
    	crankRevsListeners.remove(listener);
    }

    @Override
    public void removeListener(WheelRevs.Listener listener) {
    	wheelRevsListeners.remove(listener);
    }

    /////////////////////////////////////////////////////////////////////////
    // EXTENDED
    /////////////////////////////////////////////////////////////////////////    

    private void notifyCrankRevsData(final CrankRevs.Data data) {
        L.v("notifyCrankRevsData", data);
        
    	// Nothing is posted without listeners; delivery happens later on the callback handler,
    	// iterating the set as it stands when the Runnable runs.
    	if (crankRevsListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
            	for (CrankRevs.Listener listener : crankRevsListeners) {
                    listener.onCrankRevsData(data);
            	}
            }
        });
    }

    private void notifyWheelRevsData(final WheelRevs.Data data) {
        L.v("notifyWheelRevsData", data);
        
        if (wheelRevsListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
            	for (WheelRevs.Listener listener : wheelRevsListeners) {
                    listener.onWheelRevsData(data);
            	}
            }
        });
    }
    
    @Override
    protected void clearListeners() {
    	crankRevsListeners.clear();
    	wheelRevsListeners.clear();
    }
    
    @Override
    public void setCrankRevsAutoZeroTime(TimePeriod autoZeroPeriod) {
        L.i("setCrankRevsAutoZeroTime", autoZeroPeriod);
        synchronized (ML) {
            // Takes effect for the crank processor from the next unchanged-timer packet.
            ML.crankRevsProcessor.autoZeroPeriod = autoZeroPeriod;
        }
    }
    
    @Override
    public void setWheelRevsAutoZeroTime(TimePeriod autoZeroPeriod) {
        L.i("setWheelRevsAutoZeroTime", autoZeroPeriod);
        synchronized (ML) {
            ML.wheelRevsProcessor.autoZeroPeriod = autoZeroPeriod;
        }
    }

    @Override
    protected void onDeviceConnected() {
        L.i("onDeviceConnected");
        super.onDeviceConnected();
    }

    @Override
    protected void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        super.onDeviceNotConnected();
    }
}
