/*
 * Capability reporting torque-based measurements: angular speed, power, instantaneous and
 * accumulated torque, the accumulation period, and a TorqueSource telling whether a value comes
 * from the crank, the wheel or an unknown source. Samples are read through getBikeTorqueData or
 * pushed to registered listeners.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;

public interface BikeTorque extends Capability {

    /**
     * For UNKNOWN, both isCrank() and isWheel() are false, so callers testing one predicate must
     * not treat false as meaning the other source.
     */
    public static enum TorqueSource {
        CRANK,
        UNKNOWN,
        WHEEL;

        public boolean isCrank() {
            switch (this) {
                case CRANK: return true;
                default: break;
            }
            return false;
        }

        public boolean isWheel() {
            switch (this) {
                case WHEEL: return true;
                default: break;
            }
            return false;
        }
    }

    public interface Data extends Capability.Data {
        public AngularSpeed getAngularSpeed();
        public Power getPower();
        public Torque getTorque();
        /**
         * Two getters each exist for accumulated torque and for the accumulation period, with
         * separate sources for the instantaneous and accumulated values.
         */
        public Torque getAccumTorque();
        public Torque getAccumulatedTorque();

        public TorqueSource getTorqueSource();
        public TorqueSource getAccumulatedTorqueSource();

        public TimePeriod getAccumPeriod();
        public TimePeriod getAccumulatedTorquePeriod();
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBikeTorqueData();

    public interface Listener {
        public void onBikeTorqueData(BikeTorque.Data d);
    }
}
