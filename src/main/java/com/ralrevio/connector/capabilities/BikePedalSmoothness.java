/*
 * Capability reporting pedal smoothness; isCombinedSystem lets callers decide between the single
 * combined percent and the separate left and right percents.
 */
package com.ralrevio.connector.capabilities;

public interface BikePedalSmoothness extends Capability {

    public interface Data extends Capability.Data {
        public boolean isCombinedSystem();
        public float getPedalSmoothnessCombinedPercent();
        public float getPedalSmoothnessLeftPercent();
        public float getPedalSmoothnessRightPercent();
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBikePedalSmoothnessData();

    public interface Listener {
        public void onBikePedalSmoothnessData(BikePedalSmoothness.Data d);
    }
}
