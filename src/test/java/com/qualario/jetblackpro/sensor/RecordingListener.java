/*
 * Records in arrival order what the connectors and the resistance controls report, so tests can
 * compare whole sequences. Discovered sensors, connection-state strings and outcomes go into three
 * lists the tests read directly. Resistance successes, send errors, other resistance errors and
 * discovery errors all share the results list, so their relative order is kept.
 */
package com.qualario.jetblackpro.sensor;

import com.qualario.jetblackpro.listeners.SetBasicResistanceListener;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorListener;
import com.qualario.jetblackpro.utils.sensor.connector.SensorConnector;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.DiscoverError;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands where HardwareConnectorService listens to the connectors, and where a screen waits for a
 * resistance result; it keeps what it hears in order.
 */
class RecordingListener implements HardwareConnectorListener, SetBasicResistanceListener {

    /**
     * Each report is added, so a sensor reported twice appears twice.
     */
    final List<SensorModel> discovered = new ArrayList<>();
    final List<String> states = new ArrayList<>();
    /**
     * Holds mixed types: the Integer level on success, the ERROR_SEND value, the DiscoverError, or
     * a fixed string for the other errors.
     */
    final List<Object> results = new ArrayList<>();

    @Override public void onDeviceDiscovered(SensorModel device) { discovered.add(device); }
    @Override public void onDiscoveredDeviceRssiChanged(SensorModel device) { }
    @Override public void onDiscoveredDeviceLost(SensorModel device) { }
    /**
     * Discovery errors go into results too, so a discovery problem shows up in the same list as
     * resistance outcomes.
     */
    @Override public void onDiscoveredError(SensorConnector sensorConnector, DiscoverError errorCodes) { results.add(errorCodes); }
    @Override public void onSensorConnectionStateChanged(SensorModel badge) {
        // The state is stored as the string from the app's resources, so tests compare it with
        // getString of the matching resource.
        states.add(badge.getConnectStateString(RuntimeEnvironment.getApplication()));
    }
    @Override public void onSensorConnectionNewCapabilityDetected(SensorModel model) { }
    @Override public void onSensorConnectionDataChanged(SensorModel model) { }
    @Override public void onConnectorStateChanged(HardwareConnectorTypes.NetworkType network,
            HardwareConnectorEnums.HardwareConnectorState state) { }

    /**
     * The level is boxed to an Integer, so the list equals Arrays.asList of the same ints.
     */
    @Override public void onSuccess(int resistanceLevel) { results.add(resistanceLevel); }
    @Override public void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel) { results.add(errorSend); }
    /**
     * These three cases have no data, so each adds its fixed string.
     */
    @Override public void onErrorDeviceNotFound() { results.add("device not found"); }
    @Override public void onErrorResistanceOutOfRange() { results.add("out of range"); }
    @Override public void onStartAgain() { results.add("start again"); }
}
