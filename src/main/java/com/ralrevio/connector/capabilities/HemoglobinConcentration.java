/*
 * Capability for total hemoglobin concentration, in which each reading carries an
 * OpticalMeasurementState telling callers whether the optical measurement was valid.
 */
package com.ralrevio.connector.capabilities;

public interface HemoglobinConcentration extends Capability {

    public interface Data extends Capability.Data {

        public double getTotalHemoglobinConcentration();

        public OpticalMeasurementState getOpticalMeasurementState();

    }

    public interface Listener {

        public void onHemoglobinConcentrationData(Data data);

    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    public Data getHemoglobinConcentrationData();

}
