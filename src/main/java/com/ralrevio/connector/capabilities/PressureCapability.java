package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Pressure;

/**
 * Gives barometric pressure and the elevation derived from it, with optional calibration to a
 * known elevation.
 */
public interface PressureCapability extends Capability {

    public interface Data extends Capability.Data {
        
        /**
         * Nanosecond timestamp, finer than getTimeMs.
         */
        public long getTimeNs();
        public Pressure getPressure();

        /**
         * @return The elevation computed using a standard barometric formula
         */
        public Distance getStandardElevation();

        /**
         * @return The calibrated elevation if calibrated, otherwise null
         */
        public Distance getCalibratedElevation();
    }
    
    public interface Listener {
        
        public void onPressureData(Data data);
        
    }
    
    public void addListener(Listener listener);
    
    public void removeListener(Listener listener);
    
    public Data getPressureData();

    /**
     * Calibrate the reported elevation.
     * <p>
     * If the user enters in their altitude/elevation, use this method to calibrate the initial
     * elevation offset during a ride. Pressure is calculated from the standard barometric formula 
     *
     * @param elevation the elevation to set the sensor to.
     * @return false if pressure data was unavailable or out of range
     */
    public boolean calibrateElevation(Distance elevation);
    
    /**
     * Calibrate the reported elevation.
     * <p>
     * If the user enters in their altitude/elevation, use this method to calibrate the initial
     * elevation offset during a ride. A pressure is provided, typically a pressure reading, which
     * is taken at the provided altitude 
     *
     * @param elevation the elevation to set the sensor to.
     * @param pressure the pressure to calibrate the sensor to.
     * @return false if pressure data was unavailable or out of range
     */
    public boolean calibrateElevation(Distance elevation, Pressure pressure);
    
}
