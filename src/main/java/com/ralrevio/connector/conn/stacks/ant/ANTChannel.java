/*
 * Wraps one ANT library AntChannel and turns its throwing status and version requests into plain
 * return values. Both queries send a fresh request on each call. A RemoteException or
 * AntCommandFailedException is logged and mapped to null, which getChannelState turns into
 * ChannelState.INVALID, so the state checks never throw. open passes its exceptions straight to
 * the caller.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.os.RemoteException;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.ralrevio.common.log.Logger;

public class ANTChannel {

    private final static Logger logger = new Logger("ANTChannel");

    /**
     * Combines the adapter and channel callback interfaces so that one object can take both kinds
     * of ANT events.
     */
    public interface Parent extends IAntAdapterEventHandler, IAntChannelEventHandler {

    }

    private final AntChannel mAntChannel;

    public ANTChannel(AntChannel antChannel) {
        mAntChannel = antChannel;
    }

    /**
     * A failed request and a status message with no state both give INVALID, so callers can
     * compare the result without null checks.
     */
    public ChannelState getChannelState() {
        ChannelStatusMessage csm = getChannelStatusMessage();

        if (csm == null) {
            logger.e("getChannelState getChannelStatusMessage FAILED");
            return ChannelState.INVALID;
        }

        ChannelState state = csm.getChannelState();

        if (state == null) {
            logger.e("getChannelState getChannelState FAILED");
            return ChannelState.INVALID;
        }

        return state;
    }

    /**
     * Null when the version request failed for either exception.
     */
    public String getVersionString() {
        AntVersionMessage avm = requestAntVersion();

        if (avm != null) {
            return avm.getVersionString();
        } else {
            return null;
        }
    }

    /**
     * Counts a channel as open while it is still searching as well as once it is tracking.
     * INVALID, from a failed query, counts as closed.
     */
    public boolean isStateOpen() {
        ChannelState state = getChannelState();
        return (state == ChannelState.SEARCHING || state == ChannelState.TRACKING);
    }

    public boolean isStateTracking() {
        return (getChannelState() == ChannelState.TRACKING);
    }

    /**
     * ChannelId takes the device number first, then the device type, then the transmission type,
     * unlike this method's argument order. The id is set before open() so that the channel is
     * opened for that device.
     */
    public void open(int deviceType, int deviceNumber, int transType) throws RemoteException, AntCommandFailedException {
        ChannelId channelId = new ChannelId(deviceNumber, deviceType, transType);

        mAntChannel.setChannelId(channelId);
        mAntChannel.open();
    }

    /**
     * Exposes the wrapped channel for calls this class does not wrap.
     */
    public AntChannel raw() {
        return mAntChannel;
    }

    public void release() {
        logger.i("release");
        mAntChannel.release();
    }

    // =============================================================================================================
    // request

    public AntVersionMessage requestAntVersion() {
        try {
            return mAntChannel.requestAntVersion();
        } catch (RemoteException e) {
            logger.e("requestAntVersion RemoteException", e);
            e.printStackTrace();
            return null;
        } catch (AntCommandFailedException e) {
            logger.e("requestAntVersion AntCommandFailedException", e);
            e.printStackTrace();
            return null;
        }
    }

    // =============================================================================================================
    // private

    private ChannelStatusMessage getChannelStatusMessage() {
        try {
            return mAntChannel.requestChannelStatus();
        } catch (RemoteException e) {
            logger.e("getChannelStatusMessage RemoteException", e);
            e.printStackTrace();
            return null;
        } catch (AntCommandFailedException e) {
            logger.e("getChannelStatusMessage AntCommandFailedException", e);
            e.printStackTrace();
            return null;
        }

    }

}
