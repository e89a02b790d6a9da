package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Represents a sensor that reports wheel revolution data
 *
 */
public interface WheelRevs extends Capability {

    /**
     * Default auto-zero time, 3 seconds. It can be changed with setWheelRevsAutoZeroTime.
     */
    static final TimePeriod AUTO_ZERO = TimePeriod.fromSeconds(3);

    /**
     * Represents wheel revolution data at one point in time
     * @see CapabilityInfo#WheelRevsData
     */
    public interface Data extends Capability.Data {

        /**
         * @return the timestamp as number of milliseconds since sensor power on.
         */
        public long getDeviceTimeMs();

        /**
         * @return the accumulated number of wheel revolutions seen.
         */
        public long getWheelRevs();

        /**
         * This value is deprecated.
         * Use getWheelSpeed instead. Both return the same value.
         * @return the speed calculated from the wheel revolutions and associated circumference.
         */
        AngularSpeed getWheelSpeed();

        /**
         * This value is deprecated. Use getAccumulationPeriod instead.
         * @return the time interval since the previous sensor reading.
         */
        TimePeriod getAccumWheelRevsPeriod();

        /**
         * This value is deprecated. Use getAccumulatedWheelRevs instead.
         * @return the number of wheel revolutions that have occurred since the last speed measurement.
         */
        long getAccumWheelRevs();

        /**
         * @return the number of wheel revolutions that have occurred since the last speed measurement.
         * @see CapabilityInfo#WheelRevsAccumulatedDistance
         */
        long getAccumulatedWheelRevs();

        /**
         * @return the time interval since the previous accumulation measurement
         * @see CapabilityInfo#WheelRevsAccumulatedDistance
         */
        TimePeriod getAccumulationPeriod();
    }

    /**
     * Listener for sensors that implements {@link WheelRevs}
     */
    public interface Listener {
        /**
         * Called when a wheel revs data packet is received
         * @param data the wheel revs data packet
         */
        public void onWheelRevsData(Data data);
    }

    /**
     * Adds a {@link WheelRevs.Listener} for callbacks.
     * @param listener
     */
    public void addListener(Listener listener);

    /**
     * Removes a {@link WheelRevs.Listener}
     * @param listener
     */
    public void removeListener(Listener listener);

    /** 
     * Sets the auto zero time for wheel revs data 
     * @param autoZeroTime the time.
     **/
    public void setWheelRevsAutoZeroTime(TimePeriod autoZeroTime);

    /**
     * @return the current wheel revs data 
     */
    public Data getWheelRevsData();    
}
