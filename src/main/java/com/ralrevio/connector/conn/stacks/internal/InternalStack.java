/*
 * Detects the host device's built-in pressure, temperature, ambient temperature and accelerometer
 * sensors through SensorManager and turns each one found into a connection params entry. A refresh
 * that includes INTERNAL runs startDiscovery, which rebuilds mConnectionParams and posts a task on
 * mHandler that reports each entry to the observer. A refresh without INTERNAL runs stopDiscovery,
 * which clears the entries. The hardware state comes from that set alone, so it reads
 * HARDWARE_NOT_SUPPORTED until a discovery has found something, and again after discovery stops.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Provides a way for the Connector to detect and connect to sensors in the host device.
 * <p>
 * Currently provides BAROMETER, TEMPERATURE and ACCELEROMETER sensor connections. The BAROMETER,
 * TEMPERATURE and ACCELEROMETER sensors are commonly found in high-end mobile devices.
 */
public class InternalStack extends Stack {

    private static final Logger L = new Logger("InternalStack");

    /**
     * Set only when a discovery found at least one sensor. While it is set, a further
     * startDiscovery is refused until stopDiscovery clears it.
     */
    private boolean mIsDiscovering;

    /**
     * Filled by startDiscovery and emptied by stopDiscovery. It is shared by
     * getDiscoveredConnectionParams, getHardwareState and the posted reporting task.
     */
    private final Set<ConnectionParams> mConnectionParams = new HashSet<ConnectionParams>();

    private final Handler mHandler = Handler.main("InternalStack");

    public InternalStack(Context context, Observer observer) {
        super(context, observer);
    }

    @Override
    public void getDiscoveredConnectionParams(Set<ConnectionParams> set) {
        // Copies the entries into the caller's set instead of handing out the field, so the caller
        // can change its own set without touching this stack.
        set.addAll(mConnectionParams);
    }

    @Override
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        // Based on the last discovery, not on a fresh sensor query. Before any discovery, or after
        // stopDiscovery, this reports HARDWARE_NOT_SUPPORTED even on a device that has the
        // sensors.
        if (mConnectionParams.isEmpty()) {
            return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
        } else {
            return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
        }
    }

    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.INTERNAL;
    }

    @Override
    public boolean isDiscovering() {
        return mIsDiscovering;
    }

    @Override
    public boolean isEnabled() {
        return getHardwareState().ready();
    }

    @Override
    protected Logger L() {
        return L;
    }

    @Override
    public void refreshDiscoveryState(Set<HardwareConnectorTypes.NetworkType> networkTypes,
            Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> refreshResults) {
        // Only the INTERNAL case puts a result into refreshResults. When discovery is stopped, the
        // map gets no INTERNAL entry.
        if (networkTypes.contains(HardwareConnectorTypes.NetworkType.INTERNAL)) {
            DiscoveryResult.DiscoveryResultCode discoveryResultCode = startDiscovery();
            refreshResults.put(HardwareConnectorTypes.NetworkType.INTERNAL, discoveryResultCode);
        } else {
            stopDiscovery();
        }
    }

    private DiscoveryResult.DiscoveryResultCode startDiscovery() {

        // While a discovery is active, the existing params are kept and
        // DISCOVERY_ALREADY_IN_PROGRESS is returned, so repeated refreshes do not report the
        // sensors again.
        if (!mIsDiscovering) {

            // Starts from an empty set so the outcome reflects only this probe.
            mConnectionParams.clear();

            SensorManager sensorService = (SensorManager) getContext().getSystemService(
                    Context.SENSOR_SERVICE);

            if (sensorService != null) {
                {
                    // Each block probes one sensor type with getDefaultSensor, logs its details
                    // when present and adds params at SENSOR_DELAY_NORMAL. A missing sensor is
                    // only logged, so the set ends with between zero and four entries.
                    Sensor sensor = sensorService.getDefaultSensor(Sensor.TYPE_PRESSURE);

                    if (sensor != null) {
                        L.i("startDiscovery BAROM name=", sensor.getName());
                        L.i("startDiscovery BAROM vendor=", sensor.getVendor());
                        L.i("startDiscovery BAROM version=", sensor.getVersion());
                        L.i("startDiscovery BAROM reporting=", getReportingModeString(sensor));

                        final BaromConnectionParams params = new BaromConnectionParams(
                                SensorManager.SENSOR_DELAY_NORMAL);
                        mConnectionParams.add(params);
                    } else {
                        L.i("startDiscovery BAROM not found");
                    }
                }
                {
                    Sensor sensor = sensorService.getDefaultSensor(Sensor.TYPE_TEMPERATURE);

                    if (sensor != null) {
                        L.i("startDiscovery TEMP name=", sensor.getName());
                        L.i("startDiscovery TEMP vendor=", sensor.getVendor());
                        L.i("startDiscovery TEMP version=", sensor.getVersion());
                        L.i("startDiscovery TEMP reporting=", getReportingModeString(sensor));

                        final TempConnectionParams params = new TempConnectionParams(
                                Sensor.TYPE_TEMPERATURE, SensorManager.SENSOR_DELAY_NORMAL);
                        mConnectionParams.add(params);
                    } else {
                        L.i("startDiscovery TEMP not found");
                    }
                }
                {
                    Sensor sensor = sensorService.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

                    if (sensor != null) {
                        L.i("startDiscovery AMB-TEMP name=", sensor.getName());
                        L.i("startDiscovery AMB-TEMP vendor=", sensor.getVendor());
                        L.i("startDiscovery AMB-TEMP version=", sensor.getVersion());
                        L.i("startDiscovery AMB-TEMP reporting=", getReportingModeString(sensor));

                        // Both the legacy and the ambient temperature types produce
                        // TempConnectionParams, told apart by the sensor type passed in. A device
                        // with both sensors therefore gets one params object for each.
                        final TempConnectionParams params = new TempConnectionParams(
                                Sensor.TYPE_AMBIENT_TEMPERATURE, SensorManager.SENSOR_DELAY_NORMAL);
                        mConnectionParams.add(params);
                    } else {
                        L.i("startDiscovery AMB-TEMP not found");
                    }
                }
                {
                    Sensor sensor = sensorService.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                    if (sensor != null) {
                        L.i("startDiscovery ACCEL name=", sensor.getName());
                        L.i("startDiscovery ACCEL vendor=", sensor.getVendor());
                        L.i("startDiscovery ACCEL version=", sensor.getVersion());
                        L.i("startDiscovery ACCEL reporting=", getReportingModeString(sensor));

                        AccelConnectionParams params = new AccelConnectionParams(
                                SensorManager.SENSOR_DELAY_NORMAL);
                        mConnectionParams.add(params);
                    } else {
                        L.i("startDiscovery ACCEL not found");
                    }
                }
            } else {
                L.w("startDiscovery SENSOR_SERVICE not found");
            }

            // An empty set fails with HARDWARE_NOT_SUPPORTED and leaves mIsDiscovering false, so
            // the next refresh with INTERNAL probes again. This includes the case where
            // SensorManager itself is missing.
            if (mConnectionParams.isEmpty()) {
                L.e("startDiscovery no sensors found");
                return DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
            } else {
                // The observer is told later through mHandler, after this method has already
                // returned SUCCESS. The task walks the live set, so if stopDiscovery clears it
                // before the task runs, nothing is reported.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        for (ConnectionParams connectionParams : mConnectionParams) {
                            mObserver.onDeviceDiscovered(connectionParams);
                        }
                    }
                });

                mIsDiscovering = true;

                return DiscoveryResult.DiscoveryResultCode.SUCCESS;
            }
        } else {
            L.w("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
            return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
        }
    }

    /**
     * Clears the params even when no discovery was running. This also drops the hardware state
     * back to HARDWARE_NOT_SUPPORTED.
     */
    private void stopDiscovery() {
        L.i("stopDiscovery");
        mIsDiscovering = false;
        mConnectionParams.clear();
    }

    /**
     * Used only for log lines. Below SDK level 21 the reporting mode is not queried and a fixed
     * note is returned. Otherwise each known mode maps to its name, and any other value is
     * appended to the fallback prefix, so a mode of 7 gives UNKOWN_7.
     */
    private static String getReportingModeString(Sensor sensor) {
        final String str;
        if (Build.VERSION.SDK_INT >= 21) {
            switch (sensor.getReportingMode()) {
                case Sensor.REPORTING_MODE_CONTINUOUS:
                    str = "CONTINUOUS"; // 0
                    break;
                case Sensor.REPORTING_MODE_ON_CHANGE:
                    str = "ON_CHANGE"; // 1
                    break;
                case Sensor.REPORTING_MODE_ONE_SHOT:
                    str = "ONE_SHOT"; // 2
                    break;
                case Sensor.REPORTING_MODE_SPECIAL_TRIGGER:
                    str = "SPECIAL_TRIGGER"; // 3
                    break;
                default:
                    str = "UNKOWN_" + sensor.getReportingMode();
            }
        } else {
            str = "Requires SDK 21+";
        }

        return str;
    }
}
