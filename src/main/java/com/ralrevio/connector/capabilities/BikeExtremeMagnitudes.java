/*
 * Capability reporting the extreme angle, force and torque magnitudes, each as a minimum and
 * maximum pair, read through getBikeExtremeMagnitudesData or delivered to registered listeners.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Force;
import com.ralrevio.common.datatypes.Torque;

public interface BikeExtremeMagnitudes extends Capability {

    /**
     * Each quantity has its own unit type (Angle, Force, Torque), so the pairs cannot be mixed
     * without conversion.
     */
    public interface Data extends Capability.Data {
        public Angle getExtremeAngleMagnitudeMin();
        public Angle getExtremeAngleMagnitudeMax();
        public Force getExtremeForceMagnitudeMin();
        public Force getExtremeForceMagnitudeMax();
        public Torque getExtremeTorqueMagnitudeMin();
        public Torque getExtremeTorqueMagnitudeMax();
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public Data getBikeExtremeMagnitudesData();

    public interface Listener {
        public void onBikeExtremeMagnitudesData(BikeExtremeMagnitudes.Data d);
    }
}
