/*
 * Deprecated capability that reports temperature and pressure together in one Data reading, read
 * by polling getEnvironmentData or pushed through Listener callbacks.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.Temperature;

@Deprecated
public interface Environment extends Capability {

    public interface Data extends Capability.Data {

        public Temperature getTemperature();

        public Pressure getPressure();

    }

    public interface Listener {

        public void onEnvironmentData(Data data);

    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    public Data getEnvironmentData();

}
