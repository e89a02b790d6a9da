package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Represents the run speed data for a run operation
 */
public interface RunSpeed extends Capability {

    /**
     * Reset run speed data
     */
    void resetRunSpeedData();

    /**
     * Get run speed data
     *
     * @return RunSpeed.Data
     */
    RunSpeed.Data getRunSpeedData();

    /**
     * One run speed reading. The current speed, the average speed and the accumulated distance are
     * given along with the period the accumulation covers.
     */
    interface Data extends Capability.Data {

        /**
         * Get the speed
         *
         * @return Speed
         */
        Speed getSpeed();

        /**
         * Get the average speed
         *
         * @return Speed
         */
        Speed getAvgSpeed();

        /**
         * Get the accumulated distance
         *
         * @return Distance
         */
        Distance getAccumulatedDistance();

        /**
         * Get the accumulation period
         *
         * @return TimePeriod
         */
        TimePeriod getAccumulationPeriod();

    }

    /////////////////////////////////////////////////////////////////////////////////
    // Listener

    interface Listener {

        /**
         * Dispatched when a new run speed event is available
         *
         * @param data
         */
        void onRunSpeedData(Data data);

        /**
         * Dispatched when a reset of run speed data has been completed
         * successfully
         */
        void onRunSpeedDataReset();

    }

    /**
     * Add a listener of run speed data
     *
     * @param listener
     */
    void addListener(Listener listener);

    /**
     * Remove a listener of run speed data
     *
     * @param listener
     */
    void removeListener(Listener listener);

}
