package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Does not extend Capability, unlike most other capability interfaces here.
 */
public interface CrankRevs {

    public interface Data extends Capability.Data {

        /**
         * The number of crank revs since the <i>current</i> connection.
         * <p>
         * @return the number of crank revs.
         */
        public int getCrankRevs();
        
        /**
         * Number of crank revs since the <i>previous</i> connection.
         * <p>
         * @return the accumulated crank revs.
         */
        public long getAccumulatedCrankRevs();

        public long getDeviceTimeMs();

        public AngularSpeed getCrankSpeed();

        public long getAccumCrankRevs();
        
        public TimePeriod getAccumulationPeriod();
        
        public TimePeriod getAccumCrankRevsPeriod();

    }

    public interface Listener {

        /**
         * Notification of new CrankRevs data.
         */
        public void onCrankRevsData(Data data);

    }

    public void addListener(CrankRevs.Listener listener);

    public void removeListener(CrankRevs.Listener listener);

    public Data getCrankRevsData();

    /**
     * Sets how long the reported crank speed may go without new revolutions before it drops to
     * zero.
     */
    public void setCrankRevsAutoZeroTime(TimePeriod autoZeroTime);
    
    /**
     * Default auto-zero time of three seconds.
     */
    public static final TimePeriod AUTO_ZERO = TimePeriod.fromSeconds(3.0);

}
