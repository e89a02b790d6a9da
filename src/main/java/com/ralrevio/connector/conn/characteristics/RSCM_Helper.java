/*
 * Turns running speed and cadence packets into five running capabilities: step rate, speed,
 * stride, distance and step count. processPacket passes only RSCM packets to process_RSCM_Packet.
 * That method holds the lock on ML while it feeds each field present into an Integrator or
 * CodedValueAccumulator, builds an immutable data snapshot and stores it in ML. It then posts the
 * snapshot to that capability's listeners through mCallbackHandler. The first packet carrying a
 * field creates its integrator or accumulator and registers the capability. The get methods return
 * the latest stored snapshot, and the reset methods reset the running state and post a reset event
 * to listeners.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.RunDistance;
import com.ralrevio.connector.capabilities.RunSpeed;
import com.ralrevio.connector.capabilities.RunStepRate;
import com.ralrevio.connector.capabilities.RunSteps;
import com.ralrevio.connector.capabilities.RunStride;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RSCM_Helper extends CharacteristicHelper 
                            implements RunDistance, RunSpeed, RunStepRate, RunSteps, RunStride {
    
    private static final Logger L = new Logger("RSCM_Helper");
    
    /**
     * Groups all mutable measurement state so that one monitor, ML, guards it, and each field is
     * read or written only inside synchronized (ML). Every field stays null until the first packet
     * containing the matching value arrives.
     */
    private class MustLock {
        RunDistance.Data runDistanceData;
        /**
         * Running total distance in tenths of a metre, built from the packet's 32-bit total
         * distance counter.
         */
        CodedValueAccumulator runDistance_1_10m;
        RunSpeed.Data runSpeedData;
        /**
         * Integrates instantaneous speed in metres per second over time, and its accumulated
         * events are read as metres travelled.
         */
        Integrator runSpeedIntegrator;
        RunStepRate.Data runStepRateData;
        /**
         * Integrates instantaneous cadence, given per minute, and its accumulated events are read
         * as a step count.
         */
        Integrator runStepRateRpm;
        RunStride.Data runStrideData;
        /**
         * Running step total built from the packet's 32-bit accumulated steps counter.
         */
        CodedValueAccumulator runStepsCount;
        RunSteps.Data runStepsData;
    }
    
    private final MustLock ML = new MustLock();
    
    /**
     * Listener sets are copy-on-write, so a posted Runnable iterates a snapshot while other
     * threads add or remove listeners, with no ConcurrentModificationException. Adding the same
     * listener twice keeps a single entry.
     */
    private final Set<RunDistance.Listener> mRunDistanceListeners =  new CopyOnWriteArraySet<RunDistance.Listener>();
    
    private final Set<RunSpeed.Listener> mRunSpeedListeners =  new CopyOnWriteArraySet<RunSpeed.Listener>();
    
    private final Set<RunStepRate.Listener> mRunStepRateListeners =  new CopyOnWriteArraySet<RunStepRate.Listener>();
    
    private final Set<RunSteps.Listener> mRunStepsListeners =  new CopyOnWriteArraySet<RunSteps.Listener>();

    private final Set<RunStride.Listener> mRunStrideListeners =  new CopyOnWriteArraySet<RunStride.Listener>();
    
    public RSCM_Helper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(RunDistance.Listener listener) {
        mRunDistanceListeners.add(listener);
    }

    @Override
    public void addListener(com.ralrevio.connector.capabilities.RunSpeed.Listener listener) {
        mRunSpeedListeners.add(listener);
    }

    @Override
    public void addListener(com.ralrevio.connector.capabilities.RunStepRate.Listener listener) {
        mRunStepRateListeners.add(listener);
    }

    @Override
    public void addListener(com.ralrevio.connector.capabilities.RunSteps.Listener listener) {
        mRunStepsListeners.add(listener);
    }

    @Override
    public void addListener(com.ralrevio.connector.capabilities.RunStride.Listener listener) {
        mRunStrideListeners.add(listener);
    }

    /**
     * Returns the last snapshot, or null before any packet with total distance. Taking the lock
     * makes a reader see the value most recently stored by process_RSCM_Packet, and the snapshot's
     * own fields are final.
     */
    @Override
    public RunDistance.Data getRunDistanceData() {
        synchronized (ML) {
            return ML.runDistanceData;
        }
    }

    @Override
    public com.ralrevio.connector.capabilities.RunSpeed.Data getRunSpeedData() {
        synchronized (ML) {
            return ML.runSpeedData;
        }
    }

    @Override
    public com.ralrevio.connector.capabilities.RunStepRate.Data getRunStepRateData() {
        synchronized (ML) {
            return ML.runStepRateData;
        }
    }

    @Override
    public com.ralrevio.connector.capabilities.RunSteps.Data getRunStepsData() {
        synchronized (ML) {
            return ML.runStepsData;
        }
    }

    @Override
    public com.ralrevio.connector.capabilities.RunStride.Data getRunStrideData() {
        synchronized (ML) {
            return ML.runStrideData;
        }
    }

    /**
     * Packets of any other type are ignored without error.
     */
    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(Packet.Type.RSCM_Packet)) {
            process_RSCM_Packet((RSCM_Packet)packet);
        }
    }

    @Override
    public void removeListener(RunDistance.Listener listener) {
        mRunDistanceListeners.remove(listener);
    }

    @Override
    public void removeListener(com.ralrevio.connector.capabilities.RunSpeed.Listener listener) {
        mRunSpeedListeners.remove(listener);
    }

    @Override
    public void removeListener(com.ralrevio.connector.capabilities.RunStepRate.Listener listener) {
        mRunStepRateListeners.remove(listener);
    }

    @Override
    public void removeListener(com.ralrevio.connector.capabilities.RunSteps.Listener listener) {
        mRunStepsListeners.remove(listener);
    }

    @Override
    public void removeListener(com.ralrevio.connector.capabilities.RunStride.Listener listener) {
        mRunStrideListeners.remove(listener);
    }

    /**
     * Expects at least one packet with total distance to have been processed, since
     * runDistance_1_10m is created there. The stored RunDistance.Data snapshot is not cleared and
     * stays until the next packet with total distance replaces it.
     */
    @Override
    public void resetRunDistanceData() {
        synchronized (ML) {
            ML.runDistance_1_10m.reset();
        }
        
        // Skips posting when nobody is listening, so a listener added after this check misses this
        // reset event.
        if (mRunDistanceListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunDistance.Listener listener : mRunDistanceListeners) {
                    listener.onRunDistanceDataReset();
                }
            }
        });   
    }

    /**
     * Same pattern as resetRunDistanceData: the speed integrator must already exist, and the last
     * RunSpeed.Data snapshot is kept until the next speed packet.
     */
    @Override
    public void resetRunSpeedData() {
        synchronized (ML) {
            ML.runSpeedIntegrator.reset();
        }
        
        if (mRunSpeedListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunSpeed.Listener listener : mRunSpeedListeners) {
                    listener.onRunSpeedDataReset();
                }
            }
        }); 
    }

    /**
     * Needs the cadence integrator to have been created by a packet with cadence, and the stored
     * step rate snapshot is left as it is.
     */
    @Override
    public void resetRunStepRateData() {
        synchronized (ML) {
            ML.runStepRateRpm.reset();
        }
        
        if (mRunStepRateListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunStepRate.Listener listener : mRunStepRateListeners) {
                    listener.onRunStepRateDataReset();
                }
            }
        }); 
    }

    /**
     * Needs the step counter to have been created by a packet with accumulated steps, and the
     * stored RunSteps.Data is kept until replaced.
     */
    @Override
    public void resetRunStepsData() {
        synchronized (ML) {
            ML.runStepsCount.reset();
        }
        
        if (mRunStepsListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunSteps.Listener listener : mRunStepsListeners) {
                    listener.onRunStepsDataReset();
                }
            }
        }); 
    }
    
    /**
     * Logs the snapshot, then posts one Runnable that hands the same immutable object to every
     * listener in the set at the time the Runnable runs.
     */
    private void notifyRunDistanceData(final RunDistance.Data data) {
        L.v("notifyRunDistanceData", data);
        
        if (mRunDistanceListeners.isEmpty()) {
            return;
        }
        
        // The set is iterated when the Runnable runs, not when it is posted, so listeners removed
        // in between are skipped and ones added in between are included.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunDistance.Listener listener : mRunDistanceListeners) {
                    listener.onRunDistanceData(data);
                }
            }
        });   
    }
    
    private void notifyRunSpeedData(final RunSpeed.Data data) {
        L.v("notifyRunSpeedData", data);
        
        if (mRunSpeedListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunSpeed.Listener listener : mRunSpeedListeners) {
                    listener.onRunSpeedData(data);
                }
            }
        });   
    }
    
    private void notifyRunStepRateData(final RunStepRate.Data data) {
        L.v("notifyRunStepRateData", data);
        
        if (mRunStepRateListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunStepRate.Listener listener : mRunStepRateListeners) {
                    listener.onRunStepRateData(data);
                }
            }
        });   
    }
    
    private void notifyRunStepsData(final RunSteps.Data data) {
        L.v("notifyRunStepsData", data);
        
        if (mRunStepsListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunSteps.Listener listener : mRunStepsListeners) {
                    listener.onRunStepsData(data);
                }
            }
        });   
    }
    
    private void notifyRunStrideData(final RunStride.Data data) {
        L.v("notifyRunStrideData", data);
        
        if (mRunStrideListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunStride.Listener listener : mRunStrideListeners) {
                    listener.onRunStrideData(data);
                }
            }
        });   
    }

    /**
     * The whole update runs under ML, so getters and reset methods never see integrators and
     * snapshots halfway through an update. The notify calls happen inside the lock but only post a
     * Runnable, and the listener loop itself takes no lock on ML.
     */
    private void process_RSCM_Packet(RSCM_Packet packet) {
        synchronized (ML) {
            
            // Integrators and accumulators take the millisecond timestamp, and every snapshot
            // built below carries the TimeInstant from this same packet.
            final long timestampMs = packet.getTimeMs();

            final TimeInstant time = packet.getTime();
            
            if (packet.hasCadence()) {
                final int cadenceRpm = packet.getInstantaneousCadenceRpm();
                
                // The first cadence value seeds the integrator with its rate and start time and
                // registers RunStepRate once. Later values go through registerRate.
                if (ML.runStepRateRpm == null) {
                    ML.runStepRateRpm = new Integrator(Integrator.RateType.PER_MINUTE, cadenceRpm, timestampMs);
                    registerCapability(Capability.CapabilityType.RunStepRate);
                } else {
                    ML.runStepRateRpm.registerRate(cadenceRpm, timestampMs);
                }
                
                // The accumulated step count here is a double because it comes from the integrated
                // rate. RunSteps, by contrast, counts whole steps from the sensor.
                final Rate stepRate = Rate.fromEventsPerMinute(ML.runStepRateRpm.getLastRate());
                final Rate avgStepRate = Rate.fromEventsPerMinute(ML.runStepRateRpm.getAvgRate());
                final double accumulatedSteps = ML.runStepRateRpm.getAccumulatedEvents();
                final TimePeriod accumulationPeriod = TimePeriod.fromMilliseconds(ML.runStepRateRpm.getAccumulationTimeMs());
                ML.runStepRateData = new RunStepRateData(time, stepRate, avgStepRate, accumulatedSteps, accumulationPeriod);
                notifyRunStepRateData(ML.runStepRateData);
            }
            
            if (packet.hasSpeed()) {
                final double speedMps = packet.getSpeedMps();
                
                // Seeded the same way as cadence but per second. The accumulated total is passed
                // to Distance.fromMeters, so speed integrated over time serves as a distance
                // estimate separate from the sensor's own total distance.
                if (ML.runSpeedIntegrator == null) {
                    ML.runSpeedIntegrator = new Integrator(Integrator.RateType.PER_SECOND, speedMps, timestampMs);
                    registerCapability(Capability.CapabilityType.RunSpeed);
                } else {
                    ML.runSpeedIntegrator.registerRate(speedMps, timestampMs);
                }
                
                final Speed speed = Speed.fromMetersPerSecond(ML.runSpeedIntegrator.getLastRate());
                final Speed avgSpeed = Speed.fromMetersPerSecond(ML.runSpeedIntegrator.getAvgRate());
                final Distance accumulatedDistance = Distance.fromMeters(ML.runSpeedIntegrator.getAccumulatedEvents());
                final TimePeriod accumulationPeriod = TimePeriod.fromMilliseconds(ML.runSpeedIntegrator.getAccumulationTimeMs());
                
                ML.runSpeedData = new RunSpeedData(time, speed, avgSpeed, accumulatedDistance, accumulationPeriod);
                notifyRunSpeedData(ML.runSpeedData);
            }

            // Stride length is taken as is, with no accumulation. registerCapability runs for
            // every packet that carries it, not only the first.
            if (packet.hasStrideLength()) {
                final Distance strideLength = Distance.fromMeters(packet.getInstantaneousStrideLengthMeters());

                ML.runStrideData = new RunStrideData(time, strideLength);
                notifyRunStrideData(ML.runStrideData);
                registerCapability(Capability.CapabilityType.RunStride);
            }
            
            if (packet.hasTotalDistance()) {
                final long totalDist_1_10m = packet.getTotalDistance_1_10m();
                
                // The wrap limit 0xFFFFFFFF tells the accumulator that the raw counter is an
                // unsigned 32-bit value.
                if (ML.runDistance_1_10m == null) {
                    ML.runDistance_1_10m = new CodedValueAccumulator(totalDist_1_10m, timestampMs,  // initial timestamp
                                                    0xFFFFFFFFL);  // wrap at Uint32
                    registerCapability(Capability.CapabilityType.RunDistance);
                } else {
                    ML.runDistance_1_10m.registerValue(totalDist_1_10m, timestampMs);
                }
                
                final long totalDist = ML.runDistance_1_10m.getAccumulatedValue();

                // Converts tenths of a metre to metres, so an accumulated 12345 gives 1234.5 m.
                // Dividing by 10d keeps the fraction that integer division would drop.
                final Distance accumulatedDistance = Distance.fromMeters(totalDist / 10d);
                final TimePeriod accumulationPeriod = TimePeriod.fromMilliseconds(ML.runDistance_1_10m.getAccumulationPeriodMs());
                                
                ML.runDistanceData = new RunDistanceData(time, accumulatedDistance, accumulationPeriod);
                notifyRunDistanceData(ML.runDistanceData);
            }
            
            // Handled like total distance, with the same 32-bit wrap limit, but the count is
            // published as whole steps with no unit conversion.
            if (packet.hasAccumulatedSteps()) {
                final long accumulatedSteps = packet.getAccumulatedSteps();
                
                if (ML.runStepsCount == null) {
                    ML.runStepsCount = new CodedValueAccumulator(accumulatedSteps, timestampMs,  // initial timestamp
                                                    0xFFFFFFFFL);  // wrap at Uint32
                    registerCapability(Capability.CapabilityType.RunSteps);
                } else {
                    ML.runStepsCount.registerValue(accumulatedSteps, timestampMs);
                }
                
                final long accumSteps = ML.runStepsCount.getAccumulatedValue();

                final TimePeriod accumulationPeriod = TimePeriod.fromMilliseconds(ML.runStepsCount.getAccumulationPeriodMs());
                                
                ML.runStepsData = new RunStepsData(time, accumSteps, accumulationPeriod);
                notifyRunStepsData(ML.runStepsData);
            }
        }
    }
    
    /**
     * Drops every listener of the five capabilities. The state in ML and the stored snapshots are
     * kept.
     */
    @Override
    protected void clearListeners() {
        mRunDistanceListeners.clear();
        mRunSpeedListeners.clear();
        mRunStepRateListeners.clear();
        mRunStepsListeners.clear();
        mRunStrideListeners.clear();
    }
    
    /**
     * Calculated RunDistance data
     */
    private static class RunDistanceData extends CapabilityData implements RunDistance.Data {

        private final Distance accumulatedDistance;
        
        private final TimePeriod accumulationPeriod;

        public RunDistanceData(TimeInstant time, Distance accumulatedDistance,
                        TimePeriod accumulationPeriod) {
            super(time);
            this.accumulatedDistance = accumulatedDistance;
            this.accumulationPeriod = accumulationPeriod;
        }

        @Override
        public Distance getAccumulatedDistance() {
            return accumulatedDistance;
        }

        @Override
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }
        
        @Override
        public String toString() {
            return "RunDistanceData [accumDist=" + accumulatedDistance +
                                  " accumPeriodMs=" + accumulationPeriod.asMs() +
                                  " " + getTimeMs() + "]";
        }
    }
    
    /**
     * Calculated RunSpeed data
     */
    private static class RunSpeedData extends CapabilityData implements RunSpeed.Data {

        /**
         * Latest instantaneous speed as last registered with the integrator.
         */
        private final Speed speed;
                
        /**
         * Average speed the integrator reports over its accumulation period.
         */
        private final Speed avgSpeed;
        
        /**
         * Distance integrated from speed, not the sensor's total distance field.
         */
        private final Distance accumulatedDistance;
        
        private final TimePeriod accumulationPeriod;

        public RunSpeedData(TimeInstant time, Speed speed, Speed avgSpeed, 
                        Distance accumulatedDistance, TimePeriod accumulationPeriod) {
            super(time);
            this.speed = speed;
            this.avgSpeed = avgSpeed;
            this.accumulatedDistance = accumulatedDistance;
            this.accumulationPeriod = accumulationPeriod;
        }

        @Override
        public Speed getSpeed() {
            return speed;
        }

        @Override
        public Distance getAccumulatedDistance() {
            return accumulatedDistance;
        }

        @Override
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        @Override
        public Speed getAvgSpeed() {
            return avgSpeed;
        }
        
        @Override
        public String toString() {
            return "Data [speed=" + speed +
                              " avg=" + avgSpeed +
                              ", accumDist=" + accumulatedDistance +
                              ", accumPeriodMs=" + accumulationPeriod.asMs() +
                              " " + getTimeMs() + "]";
        }
    }
    
    /**
     * Calculated RunStepRate data
     */
    private static class RunStepRateData extends CapabilityData implements RunStepRate.Data {

        private final Rate stepRate;  
        
        private final Rate avgStepRate;
        
        /**
         * Step count integrated from cadence, so it can be fractional.
         */
        private final double accumulatedSteps;
        
        private final TimePeriod accumulationPeriod;

        public RunStepRateData(TimeInstant time, 
                        Rate stepRate, Rate avgStepRate, 
                        double accumulatedSteps, TimePeriod accumulationPeriod) {
            super(time);
            this.stepRate = stepRate;
            this.avgStepRate = avgStepRate;
            this.accumulatedSteps = accumulatedSteps;
            this.accumulationPeriod = accumulationPeriod;
        }

        @Override
        public Rate getStepRate() {
            return stepRate;
        }

        @Override
        public double getAccumulatedSteps() {
            return accumulatedSteps;
        }

        @Override
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        @Override
        public Rate getAvgStepRate() {
            return avgStepRate;
        }
        
        @Override
        public String toString() {
            // Prints accumulationPeriod through its own toString rather than asMs, and leaves out
            // avgStepRate.
            return "RunStepRate.Data [stepRate=" + stepRate +
                                 " accumSteps=" + sDecimalFormat.format(accumulatedSteps) +
                                 " accumPeriodMs=" + accumulationPeriod +
                                 " " + getTimeMs() + "]";
        }
    }
    
    /**
     * Calculated RunSteps data
     */
    private static class RunStepsData extends CapabilityData implements RunSteps.Data {

        /**
         * Whole-step total read from the accumulator built on the sensor counter.
         */
        private final long accumulatedSteps;
        
        private final TimePeriod accumulationPeriod;

        public RunStepsData(TimeInstant time, long accumulatedSteps, TimePeriod accumulationPeriod) {
            super(time);
            this.accumulatedSteps = accumulatedSteps;
            this.accumulationPeriod = accumulationPeriod;
        }

        @Override
        public long getAccumulatedSteps() {
            return accumulatedSteps;
        }

        @Override
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }
        
        @Override
        public String toString() {
            return "RunStepsData [accumSteps=" + accumulatedSteps +
                               " accumPeriodMs=" + accumulationPeriod.asMs() +
                               " " + getTimeMs() + "]";
        }
    }
    
    /**
     * Calculated RunStride data
     */
    private static class RunStrideData extends CapabilityData implements RunStride.Data {

        /**
         * Instantaneous stride length from the latest packet that had one.
         */
        private final Distance strideLength;  
        
        public RunStrideData(TimeInstant time, Distance strideLength) {
            super(time);
            this.strideLength = strideLength;
        }

        @Override
        public Distance getStrideLength() {
            return strideLength;
        }
        
        @Override
        public String toString() {
            return "RunStrideData [" + strideLength + " " + getTimeMs() + "]";
        }
    }

}
