/*
 * Battery capability that reports charge as an integer percent, read through getBatteryPercentData
 * or pushed to registered listeners.
 */
package com.ralrevio.connector.capabilities;

public interface BatteryPercent extends Capability {

    public interface Data extends Capability.Data {

        public int getBatteryPercent();
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBatteryPercentData();

    public interface Listener {
        public void onBatteryPercentData(BatteryPercent.Data d);
    }
}
