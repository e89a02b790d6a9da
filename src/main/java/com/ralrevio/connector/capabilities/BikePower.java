package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Work;

public interface BikePower extends Capability {

    public interface Data extends Capability.Data {

        /**
         * Get the last reported power in watts.
         *
         * @return Current bike power in watts.
         */
        public Power getPower();

        /**
         * Get the last reported instantaneous power in watts.
         *
         * @return Current instantaneous bike power in watts.
         */
        public Power getInstantaneousPower();

        /**
         * Get the last reported accumulated work in joules.
         *
         * @return Current accumulated work in joules.
         */
        public Work getAccumulatedWork();

        /**
         * Get the last reported accumulated work period.
         *
         * @return Current accumulated work period.
         */
        public TimePeriod getAccumulationPeriod();
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBikePowerData();

    public interface Listener {
        public void onBikePowerData(BikePower.Data d);
    }
}
