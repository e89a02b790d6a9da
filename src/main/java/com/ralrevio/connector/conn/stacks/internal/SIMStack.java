/*
 * Simulates a fixed group of sensors for the SIM network type: eight SIMConnectionParams covering
 * heart rate, a display, bike power, a footpod, speed/cadence and gear selection. A refresh that
 * includes SIM starts mDiscoverPoller, whose task reports all eight to the observer each time it
 * runs. A refresh without SIM stops the poller. Whether discovery is running is read straight from
 * the poller, while the hardware is always reported as ready and enabled.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Map;
import java.util.Set;

public class SIMStack extends Stack {

    /**
     * Passed to RunPoller.main as the period, in milliseconds, of the discovery task.
     */
    private static final int DISCOVERY_POLL_PERIOD_MS = 1000;

    private static final Logger L = new Logger("SIMStack");

    /**
     * The task reads the params fields when it runs, not when the poller is built, so it can be
     * declared above them. Each run reports the same eight objects.
     */
    private final RunPoller mDiscoverPoller = RunPoller.main(DISCOVERY_POLL_PERIOD_MS,
            "SIMStack.Discover", new Runnable() {
                @Override
                public void run() {
                    mObserver.onDeviceDiscovered(mParamsHrm);
                    mObserver.onDeviceDiscovered(mParamsRflktPlus);
                    mObserver.onDeviceDiscovered(mParamsFootpod);
                    mObserver.onDeviceDiscovered(mParamsRpm);
                    mObserver.onDeviceDiscovered(mParamsBlueSc);
                    mObserver.onDeviceDiscovered(mParamsPwr);
                    mObserver.onDeviceDiscovered(mParamsPwrSpdCad);
                    mObserver.onDeviceDiscovered(mParamsDi2);
                }
            });

    /**
     * Each params object is created once per stack and reused, so every report passes the same
     * instance. Two share BIKE_POWER and two share BIKE_SPEED_CADENCE; they differ by product type
     * or only by name.
     */
    private final ConnectionParams mParamsHrm = new SIMConnectionParams(HardwareConnectorTypes.SensorType.HEARTRATE,
            ProductType.GENERIC_HEARTRATE, "HRM-1");
    private final ConnectionParams mParamsRflktPlus = new SIMConnectionParams(HardwareConnectorTypes.SensorType.DISPLAY,
            ProductType.WAHOO_RFLKT_PLUS, "RFLKT-PLUS-1");

    private final ConnectionParams mParamsPwr = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_POWER,
            ProductType.GENERIC_BIKE_POWER, "PWR-1");

    private final ConnectionParams mParamsFootpod = new SIMConnectionParams(HardwareConnectorTypes.SensorType.FOOTPOD,
            ProductType.GENERIC_FOOTPOD, "FOOTPOD-1");

    private final ConnectionParams mParamsRpm = new SIMConnectionParams(
            HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE, ProductType.WAHOO_RPM, "RPM-1");

    private final ConnectionParams mParamsBlueSc = new SIMConnectionParams(
            HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE, ProductType.WAHOO_BLUESC, "BLUE-SC-1");

    private final ConnectionParams mParamsPwrSpdCad = new SIMConnectionParams(
            HardwareConnectorTypes.SensorType.BIKE_POWER, ProductType.GENERIC_BIKE_POWER, "PWR-SPD-CAD-1");

    private final ConnectionParams mParamsDi2 = new SIMConnectionParams(
            HardwareConnectorTypes.SensorType.GEAR_SELECTION, ProductType.SHIMANO_DI2, "Di2");

    public SIMStack(Context context, Stack.Observer observer) {
        super(context, observer);
    }

    //
    // Stack API
    //

    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.SIM;
    }

    @Override
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
    }

    //
    // Stack Impl
    //

    @Override
    public boolean isDiscovering() {
        return mDiscoverPoller.isPolling();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void getDiscoveredConnectionParams(Set<ConnectionParams> discoveries) {

        // While the poller is stopped this adds nothing, so the devices vanish from the listing as
        // soon as discovery ends. While it is polling, all eight are added.
        if (isDiscovering()) {
            discoveries.add(mParamsHrm);
            discoveries.add(mParamsFootpod);
            discoveries.add(mParamsRpm);
            discoveries.add(mParamsBlueSc);
            discoveries.add(mParamsPwrSpdCad);
            discoveries.add(mParamsPwr);
            discoveries.add(mParamsRflktPlus);
            discoveries.add(mParamsDi2);
        }
    }

    //
    // Impl Stack
    //

    @Override
    protected Logger L() {
        return L;
    }

    @Override
    public void refreshDiscoveryState(Set<HardwareConnectorTypes.NetworkType> networkTypes,
            Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> refreshResults) {

        // Only the SIM case writes a result. Stopping adds no entry to refreshResults.
        if (networkTypes.contains(HardwareConnectorTypes.NetworkType.SIM)) {
            DiscoveryResult.DiscoveryResultCode discoveryResultCode = startDiscovery();
            refreshResults.put(HardwareConnectorTypes.NetworkType.SIM, discoveryResultCode);
        } else {
            stopDiscovery();
        }
    }

    private DiscoveryResult.DiscoveryResultCode startDiscovery() {
        DiscoveryResult.DiscoveryResultCode resultCode;

        // Starting twice is refused. The first refresh with SIM returns SUCCESS, and a second one
        // while still polling returns DISCOVERY_ALREADY_IN_PROGRESS without restarting the poller.
        if (!mDiscoverPoller.isPolling()) {
            mDiscoverPoller.start();
            resultCode = DiscoveryResult.DiscoveryResultCode.SUCCESS;
        } else {
            resultCode = DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
        }

        return resultCode;
    }

    private void stopDiscovery() {
        // Called on every refresh that lacks SIM, whether or not the poller is running.
        mDiscoverPoller.stop();
    }
}
