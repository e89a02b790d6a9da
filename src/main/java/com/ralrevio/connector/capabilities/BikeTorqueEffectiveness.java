/*
 * Capability reporting left and right torque effectiveness as float percents, read through a
 * getter or delivered to registered listeners.
 */
package com.ralrevio.connector.capabilities;

public interface BikeTorqueEffectiveness extends Capability {

    public interface Data extends Capability.Data {
        public float getTorqueEffectivenessLeftPercent();
        public float getTorqueEffectivenessRightPercent();
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBikeTorqueEffectivenessData();

    public interface Listener {
        public void onBikeTorqueEffectivenessData(BikeTorqueEffectiveness.Data d);
    }
}
