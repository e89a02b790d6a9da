/*
 * Reports whether the device's GPS location provider exists and is switched on by asking the
 * platform LocationManager, and presents that as the state of the GPS network type. It never
 * discovers or lists any connection params, and its refresh answers SUCCESS for GPS whatever it is
 * asked. The static getHardwareState(Context) does the real check. The instance getHardwareState
 * and isEnabled both go through it, so every call queries the platform again instead of using a
 * cached answer.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;
import android.location.LocationManager;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GPSStack extends Stack {
    
    private static final Logger L = new Logger("GPSStack");
    
    private static final Set<ConnectionParams> EMPTY = new HashSet<ConnectionParams>();
    
    public GPSStack(Context context, Observer observer) {
        super(context, observer);
    }

    @Override
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        return getHardwareState(getContext());
    }

    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.GPS;
    }

    @Override
    public void getDiscoveredConnectionParams(Set<ConnectionParams> set) {
    }

    @Override
    public boolean isDiscovering() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        // Nothing is cached, so the result follows the user switching location settings on or off
        // between calls.
        return getHardwareState().ready();
    }

    //=========================================================================================
    // Static
    //=========================================================================================

    public static HardwareConnectorEnums.HardwareConnectorState getHardwareState(Context context) {
        // There are three outcomes. A missing LocationManager, or a provider list without the GPS
        // provider, gives HARDWARE_NOT_SUPPORTED. The GPS provider listed but disabled gives
        // HARDWARE_NOT_ENABLED. Listed and enabled gives HARDWARE_READY.
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        
        if (locationManager != null) {
            List<String> allProviders = locationManager.getAllProviders();
            // A null provider list is treated like one that lacks GPS, so isProviderEnabled is
            // only asked about a provider the platform has reported.
            if (allProviders != null && allProviders.contains(LocationManager.GPS_PROVIDER)) {
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (gpsEnabled) {
                    return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
                }
                else {
                    return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;
                }
            }
            else {
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
            }
        }
        else {
            return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
        }
    }

    //=========================================================================================
    // Impl Stack
    //=========================================================================================

    @Override
    protected Logger L() {
        return L;
    }

    /**
     * The SUCCESS entry for GPS is written even when networkTypes does not contain GPS, and no
     * discovery is started or stopped here.
     */
    @Override
    public void refreshDiscoveryState(Set<HardwareConnectorTypes.NetworkType> networkTypes,
            Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> refreshResults) {
        // Always listening
        refreshResults.put(HardwareConnectorTypes.NetworkType.GPS,
                DiscoveryResult.DiscoveryResultCode.SUCCESS);
    }
}
