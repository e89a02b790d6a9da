// Stand-in for the ANT radio SDK class AntChannel.
package com.dsi.ant.channel;

import android.os.RemoteException;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;

/**
 * A raw channel of the ANT radio. The stand-in radio has no free channel, so acquiring one always
 * fails and no instance exists. getBurstState and setBroadcastData fail only remotely; release never.
 */
public abstract class AntChannel {

    public abstract void assign(ChannelType channelType) throws RemoteException, AntCommandFailedException;

    public abstract void assign(ChannelType channelType, ExtendedAssignment extendedAssignment)
            throws RemoteException, AntCommandFailedException, UnsupportedFeatureException;

    public abstract void disableEventBuffer() throws RemoteException, AntCommandFailedException;

    public abstract BurstState getBurstState() throws RemoteException;

    public abstract void open() throws RemoteException, AntCommandFailedException;

    public abstract void release();

    public abstract AntVersionMessage requestAntVersion() throws RemoteException, AntCommandFailedException;

    public abstract ChannelStatusMessage requestChannelStatus() throws RemoteException, AntCommandFailedException;

    public abstract void setAdapterEventHandler(IAntAdapterEventHandler handler)
            throws RemoteException, AntCommandFailedException;

    public abstract void setAdapterWideLibConfig(LibConfig libConfig) throws RemoteException, AntCommandFailedException;

    public abstract void setBroadcastData(byte[] data) throws RemoteException;

    public abstract void setChannelEventHandler(IAntChannelEventHandler handler)
            throws RemoteException, AntCommandFailedException;

    public abstract void setChannelId(ChannelId channelId) throws RemoteException, AntCommandFailedException;

    public abstract void setPeriod(int period) throws RemoteException, AntCommandFailedException;

    public abstract void setProximityThreshold(int searchThreshold) throws RemoteException, AntCommandFailedException;

    public abstract void setRfFrequency(int radioFrequency) throws RemoteException, AntCommandFailedException;

    public abstract void setSearchTimeout(LowPrioritySearchTimeout timeout)
            throws RemoteException, AntCommandFailedException;

    public abstract void startSendAcknowledgedData(byte[] data) throws RemoteException, AntCommandFailedException;
}
