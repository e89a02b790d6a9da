/*
 * Adapts the ANT radio to the generic Stack. The constructor sets ANT plugin logging, builds a
 * discovery manager whose callbacks forward straight to the observer, starts a
 * channel-availability listener and binds ANTService. Hardware state combines ANTChecker's support
 * check with the adapter list from ANTService. The listener reports that state to the observer
 * whenever channel availability flips, and shutdown undoes the setup in reverse order.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dsi.ant.plugins.utility.log.LogAnt;
import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.ant.ANTChecker;
import com.ralrevio.connector.util.ant.ANTChecker.ANTStatus;

import java.util.Map;
import java.util.Set;

public class ANTStack extends Stack {

    private static final Logger L = new Logger("ANTStack");

    @NonNull
    private final ANTDiscoveryManager2 mAntDiscoveryManager;

    public ANTStack(Context context, Observer observer) {
        super(context, observer);

        // A failure to set the log level is only logged, so construction carries on and the stack
        // is still built.
        try {
            if (AppEnv.isDebug(context)) {
                LogAnt.setDebugLevel(LogAnt.DebugLevel.VERBOSE, context);
            } else {
                LogAnt.setDebugLevel(LogAnt.DebugLevel.NONE, context);
            }
        } catch (Exception e) {
            L.w("ANTStack Exception calling setDebugLevel", e);
        }

        // Each callback passes its arguments unchanged to the observer given to this constructor.
        mAntDiscoveryManager = new ANTDiscoveryManager2(context) {
            @Override
            protected void onDeviceDiscovered(@NonNull ConnectionParams p) {
                observer.onDeviceDiscovered(p);
            }

            @Override
            protected void onDiscoveredDeviceLost(@NonNull ConnectionParams p) {
                observer.onDiscoveredDeviceLost(p);
            }

            @Override
            protected void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams p, int rssi) {
                observer.onDiscoveredDeviceRssiChanged(p, rssi);
            }
        };

        // The listener is an instance field initializer, which Java runs before this constructor
        // body, so it is already non-null here.
        mANTChannelIntentListener.start(context);
        ANTService.bind(context);
    }

    @NonNull
    @Override
    public NetworkType getNetworkType() {
        return NetworkType.ANT;
    }

    @NonNull
    @Override
    public HardwareConnectorState getHardwareState() {
        // Unsupported maps to unsupported and missing services to not enabled; a supported radio
        // is ready only when ANTService reports at least one adapter.
        ANTStatus status = ANTChecker.checkStatus(mContext);

        switch (status) {
            case NOT_SUPPORTED:
                return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;

            case MISSING_SERVICES:
                return HardwareConnectorState.HARDWARE_NOT_ENABLED;

            case SUPPORTED:
                if (ANTService.getAdaptersInfo().size() > 0) {
                    return HardwareConnectorState.HARDWARE_READY;
                } else {
                    return HardwareConnectorState.HARDWARE_NOT_ENABLED;
                }
        }

        // Reached only for a status matching none of the cases above; it is asserted and then
        // treated as unsupported.
        Logger.assert_(status);
        return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
    }

    @Override
    public boolean isEnabled() {
        // Only the ready state counts as enabled; not enabled and unsupported both give false.
        return getHardwareState() == HardwareConnectorState.HARDWARE_READY;
    }

    @Override
    public boolean isDiscovering() {
        return mAntDiscoveryManager.isDiscovering();
    }

    @Override
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> copy) {
        mAntDiscoveryManager.getDiscoveredConnectionParams(copy);
    }

    @Override
    public void shutdown() {
        L.i("shutdown");
        // Tears down in the reverse of construction order: discovery manager, then channel
        // listener, then service binding.
        super.shutdown();
        mAntDiscoveryManager.shutdown();
        mANTChannelIntentListener.stop();
        ANTService.unbind();
    }

    @Override
    public void refreshDiscoveryState(@NonNull Set<NetworkType> enabledExternalStackTypes,
            @NonNull Map<NetworkType, DiscoveryResultCode> reasonDiscoveryDisabledMap) {
        mAntDiscoveryManager.refreshDiscoveryState(enabledExternalStackTypes,
                reasonDiscoveryDisabledMap);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    private final ANTChannelIntentListener mANTChannelIntentListener = new ANTChannelIntentListener() {
        // Last seen availability, starting false, so the first report with at least one channel
        // triggers a notification.
        boolean channelsAvailable = false;

        @Override
        protected void onStateChange(boolean newChannelsAvailable, int numChannelsAvailable) {
            L.i("<< ANT onStateChange newChannelsAvailable=" + newChannelsAvailable,
                    "numChannelsAvailable=" + numChannelsAvailable);

            // Availability comes from the count, not from the newChannelsAvailable flag, which is
            // only logged. E.g. counts 0, 3, 5, 0 notify on 3 and on the final 0 only.
            boolean newChannelsAvailableNow = numChannelsAvailable > 0;

            if (channelsAvailable != newChannelsAvailableNow) {
                // Sends a freshly computed hardware state rather than the count, so the observer's
                // view includes the adapter check too.
                mObserver.onHardwareStateChanged(ANTStack.this, getHardwareState());
            }

            channelsAvailable = newChannelsAvailableNow;
        }
    };
}
