/*
 * Base of the per-capability calculations. A subclass names its capability type and how to
 * subscribe to it; this class looks that capability up on the model's connection and routes every
 * update to a single listener. Subclasses write each reading into the shared sensor field and then
 * call notifyDataChanged.
 */
package com.qualario.jetblackpro.utils.sensor.wahoodatacalculation;

import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.SensorConnection;

/**
 * Feeds one capability of a Wahoo connection into the sensor model: calculate() subscribes to the
 * capability of getCapabilityType() on the model's current SensorConnection, and each reading is
 * written to the model and then passed to the listener.
 */
public abstract class WahooDataCalculation {

    protected final WahooSensorModel sensor;
    private final WahooDataListener listener;

    public WahooDataCalculation(WahooSensorModel sensor, WahooDataListener listener) {
        this.sensor = sensor;
        this.listener = listener;
    }

    /**
     * Does nothing while the model has no connection or the connection lacks the capability.
     */
    public void calculate() {
        // The connection is read from the model at each call, so calling again after the model has
        // gained a connection subscribes at that point.
        SensorConnection sensorConnection = sensor.getSensorConnection();
        if (sensorConnection == null)
            return;
        Capability capability = sensorConnection.getCurrentCapability(getCapabilityType());
        if (capability != null)
            subscribe(capability);
    }

    protected abstract Capability.CapabilityType getCapabilityType();

    /**
     * Called with the capability of getCapabilityType(), to be cast to its interface.
     */
    protected abstract void subscribe(Capability capability);

    protected void notifyDataChanged() {
        // The listener is used without a null check, so the constructor must be given one.
        listener.onWahooDataChanged(sensor);
    }
}
