/*
 * Capability splitting pedal power into left and right shares, each as a Power and a percent. Data
 * extends BikePedalPowerBalance.Data, so each sample also carries the balance percent and every
 * BikePower.Data getter.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Power;

public interface BikePedalPowerContribution extends Capability {

    public interface Data extends BikePedalPowerBalance.Data {
        public Power getLeftPedalPowerContribution();
        public float getLeftPedalPowerContributionPercent();
        public Power getRightPedalPowerContribution();
        public float getRightPedalPowerContributionPercent();
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBikePedalPowerContributionData();

    public interface Listener {
        public void onBikePedalPowerContributionData(BikePedalPowerContribution.Data d);
    }
}
