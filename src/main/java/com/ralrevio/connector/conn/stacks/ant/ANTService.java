package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;

import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.ChannelNotAvailableReason;
import com.ralrevio.common.log.Logger;

import java.util.Collection;
import java.util.Collections;

/**
 * Static access to the ANT radio service that hands out raw ANT channels. The ANT library in this
 * build offers no channel provider to bind to, so the service never becomes bound: it reports no
 * adapters and every channel request fails with ChannelNotAvailableException.
 */
public class ANTService {

    private static final Logger L = new Logger("ANTService");

    public static void bind(Context context) {
        L.w("bind no ANT channel provider available");
    }

    public static void unbind() {
        L.i("unbind");
    }

    public static boolean isBound() {
        return false;
    }

    public static Collection<?> getAdaptersInfo() {
        return Collections.emptyList();
    }

    /**
     * Reads the RSSI as the signed byte it is on the air, so an adapter reporting it unsigned
     * (e.g. 200) gives the dBm value (-56).
     */
    public static int fixRssi(Integer rssi) {
        return rssi.byteValue();
    }

    public static ANTChannel acquireChannel(Context context, ANTNetworkType antNetworkType, Capabilities capabilities)
            throws ChannelNotAvailableException {
        throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "No ANT channel available for " + antNetworkType);
    }

}
