/*
 * Keeps one process-wide binding: bind stores the application context and starts binding, the
 * connection callback fills a volatile field with the service wrapper, and the disconnect callback
 * or unbind clears it. Readers copy the field into a local first, so a disconnect between the
 * check and the use cannot null it under them. Channels are handed out only for the ANT+ network,
 * wrapped in ANTChannel.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.ChannelNotAvailableReason;
import com.dsi.ant.channel.PredefinedNetwork;
import com.ralrevio.common.log.Logger;

import java.util.Collection;
import java.util.Collections;

/**
 * Static access to the ANT radio service that hands out raw ANT channels. Until the service is
 * bound it reports no adapters and every channel request fails with ChannelNotAvailableException.
 */
public class ANTService {

    private static final Logger L = new Logger("ANTService");

    private static Context sContext;

    private static volatile AntService sAntService;

    private static final ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            L.i("onServiceConnected", name);
            sAntService = new AntService(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            L.w("onServiceDisconnected", name);
            sAntService = null;
        }
    };

    public static void bind(Context context) {
        // The application context outlives any activity, so the static field keeps no screen
        // alive.
        sContext = context.getApplicationContext();
        // A false result only logs; sAntService stays null, so isBound reports false.
        if (!AntService.bindService(sContext, sConnection)) {
            L.w("bind ANT radio service not found");
        }
    }

    public static void unbind() {
        L.i("unbind");
        // Skipped when bind never ran, so unbind without bind makes no call; the service field is
        // cleared either way in case no disconnect callback arrived.
        if (sContext != null) {
            sContext.unbindService(sConnection);
            sContext = null;
        }
        sAntService = null;
    }

    public static boolean isBound() {
        return sAntService != null;
    }

    public static Collection<?> getAdaptersInfo() {
        AntService antService = sAntService;
        return antService != null ? antService.getAdapterProvider().getAdaptersInfo() : Collections.emptyList();
    }

    /**
     * Reads the RSSI as the signed byte it is on the air, so an adapter reporting it unsigned
     * (e.g. 200) gives the dBm value (-56).
     */
    public static int fixRssi(Integer rssi) {
        // rssi must not be null, since unboxing would throw; only the low 8 bits count, so a value
        // already in range such as -56 stays -56.
        return rssi.byteValue();
    }

    /**
     * Only the ANT+ network is predefined in the ANT radio service; no key of the Shimano network
     * is held here, so its channels are never available.
     */
    public static ANTChannel acquireChannel(Context context, ANTNetworkType antNetworkType, Capabilities capabilities)
            throws ChannelNotAvailableException {
        AntService antService = sAntService;
        if (antService == null || antNetworkType != ANTNetworkType.ANT_PLUS) {
            throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "No ANT channel available for " + antNetworkType);
        }
        return new ANTChannel(antService.getChannelProvider().acquireChannel(context, PredefinedNetwork.ANT_PLUS_1, capabilities, null));
    }

}
