/*
 * Capability reporting the top and bottom dead-spot angles as Angle values, read through
 * getBikeDeadSpotAnglesData or delivered to registered listeners.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Angle;

public interface BikeDeadSpotAngles extends Capability {

    public interface Data extends Capability.Data {
        public Angle getTopDeadSpotAngle();
        public Angle getBottomDeadSpotAngle();
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBikeDeadSpotAnglesData();

    public interface Listener {
        public void onBikeDeadSpotAnglesData(BikeDeadSpotAngles.Data d);
    }
}
