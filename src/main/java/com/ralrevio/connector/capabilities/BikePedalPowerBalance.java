/*
 * Capability reporting the pedal power balance percent; its Data extends BikePower.Data, so every
 * balance sample also offers the power, work and period getters.
 */
package com.ralrevio.connector.capabilities;

public interface BikePedalPowerBalance extends Capability {

    public interface Data extends BikePower.Data {

        public float getPedalPowerBalancePercent();
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBikePedalPowerBalanceData();

    public interface Listener {
        public void onBikePedalPowerBalanceData(BikePedalPowerBalance.Data d);
    }
}
