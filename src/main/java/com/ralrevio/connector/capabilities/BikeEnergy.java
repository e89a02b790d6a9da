/*
 * Capability reporting accumulated energy together with the period it was accumulated over, read
 * through a getter or delivered to registered listeners.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.TimePeriod;

public interface BikeEnergy extends Capability {

    public interface Data extends Capability.Data {
        public Energy getAccumulatedEnergy();
        public TimePeriod getAccumulatedEnergyPeriod();
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBikeEnergyData();

    public interface Listener {
        public void onBikeEnergyData(BikeEnergy.Data d);
    }
}
