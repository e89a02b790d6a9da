/*
 * Discovers nearby ANT devices on one network by holding a single background-scanning ANT channel
 * open while started, and reporting each new channel ID and every dBm RSSI reading to a Parent.
 * start acquires, configures and opens the channel, in that order. When the channel closes while
 * started, it is reconfigured and reopened. If opening is blocked because a background scan is in
 * use, the open is retried once the scan-state callback reports that the scan has stopped. Shared
 * state lives in the MustLock instance ML, and most methods read and change it inside synchronized
 * (ML) blocks, so package-level calls and the base class callbacks can interleave.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.ChannelNotAvailableReason;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.HashSet;
import java.util.Set;

/**
 * Used to locate all ANT devices while the app is running.
 */
public class ANTChannelManagerDiscovery extends ANTChannelManager {

    private final Logger L;

    /**
     * Callback target supplied at creation. It receives discoveries and RSSI readings, and
     * provides the Context used for the support check, the intent listener and channel
     * acquisition.
     */
    interface Parent {

        Context getContext();

        /**
         * An ANT device has been found.
         */
        void onDeviceDiscovered(ANTSensorType antSensorType, int deviceNumber, int transmissionType, boolean existingSensor);

        /**
         * RSSI status update for a previously discovered ANT sensor.
         */
        void onRssiUpdate(ANTSensorType antSensorType, int deviceNumber, int transmissionType, int dbm);

    }

    // //////////////////////////////////////////////////////////////////////
    // MUST_LOCK

    private class MustLock {

        /**
         * The channel currently held, or null when none is acquired. When it is null, openChannel
         * and configureChannel return without doing anything, and onAntNewChannelsAvailable is
         * allowed to acquire a new channel.
         */
        ANTChannel antChannel = null;

        /**
         * True from a start that passed the support check until stop. The callbacks test it so
         * that nothing is reacquired or reopened after stop.
         */
        boolean isStarted = false;

        /**
         * Set only when open failed with BACKGROUND_SCAN_IN_USE; only then does a
         * background-scan-stopped event trigger another open. It is cleared by that retry and by
         * every releaseChannel.
         */
        boolean waitingForBackgroundScan = false;

        /**
         * When true, the next CHANNEL_CLOSED releases the channel instead of reopening it, and the
         * flag is reset.
         */
        boolean releaseChannel = false;

        /**
         * Channel IDs already passed to onDeviceDiscovered, so each one is reported once per
         * start; stop clears the set.
         */
        Set<ChannelId> searchResults = new HashSet<ChannelId>();

        /**
         * Read only by configureChannel, so a new value reaches the radio at the next configure,
         * for example after the channel closes and is reopened.
         */
        int proximity = 0; // Limit range of ANT signal. valid values 0 to 10 (0 disables proximity search)

    }

    /**
     * Serves both as the lock object and as the holder of the state above.
     */
    private final MustLock ML = new MustLock();

    // //////////////////////////////////////////////////////////////////////

    private final Parent mParent;

    /**
     * Private, so instances come only from createAntPlus or createShimano, which fix the network
     * configuration.
     */
    private ANTChannelManagerDiscovery(ANTChannelCfg antChannelCfg, Parent parent) {
        super(antChannelCfg);
        mParent = parent;
        // The network type goes into the logger tag, which toString also returns.
        L = new Logger("ANTChannelManagerDiscovery-" + antChannelCfg.getANTNetworkType());
    }

    // //////////////////////////////////////////////////////////////////////
    // Proximity manipulation
    // //////////////////////////////////////////////////////////////////////

    int increaseSensitivity() {
        // Moves proximity toward 0, which means disabled. 10 goes to 0, and any other nonzero
        // value rises by 3, capped at 10. So 1 → 4 → 7 → 10 → 0, and 8 becomes 10 because 11 is
        // capped; 0 stays 0. The new value is returned.
        synchronized (ML) {
            final int old = ML.proximity;

            if (ML.proximity == 0) {
                ; // Disabled - keep it that way
            } else if (ML.proximity == 10) {
                ML.proximity = 0;
            } else {
                ML.proximity += 3;
                ML.proximity = Math.min(ML.proximity, 10);
            }

            L.i("increaseSensitivity", old, "to", ML.proximity);

            return ML.proximity;
        }
    }

    int decreaseSensitivity() {
        // Moves proximity away from disabled. 0 becomes 10, and other values drop by 3 with a
        // floor of 1, so 10 → 7 → 4 → 1 and 2 → 1; 1 stays 1. The value takes effect at the next
        // configureChannel.
        synchronized (ML) {
            final int old = ML.proximity;

            if (ML.proximity == 0) {
                ML.proximity = 10; // Disabled - enable at 10
            } else if (ML.proximity == 1) {
                ; // 1 is min
            } else {
                ML.proximity -= 3;
                ML.proximity = Math.max(ML.proximity, 1);
            }

            L.i("decreaseSensitivity", old, "to", ML.proximity);

            return ML.proximity;
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // ANTChannelManager
    // //////////////////////////////////////////////////////////////////////

    @Override
    protected Logger L() {
        return L;
    }

    /**
     * Acquires, configures and opens a channel only while started and while none is held. This
     * lets a start whose acquisition failed recover later. On a command failure, the partly set-up
     * channel is released.
     */
    @Override
    protected void onAntNewChannelsAvailable(int numChannels) {
        synchronized (ML) {
            if (!ML.isStarted) {
                return;
            }

            if (ML.antChannel != null) {
                return;
            }

            try {
                acquireChannel(mANTChannelCfg, "onAntNewChannelsAvailable");
                configureChannel(mANTChannelCfg, "onAntNewChannelsAvailable");
                openChannel("onAntNewChannelsAvailable");
            } catch (ChannelNotAvailableException e) {
                L.e("onAntNewChannelsAvailable", "ChannelNotAvailableException", e);
            } catch (AntCommandFailedException e) {
                L.e("onAntNewChannelsAvailable", toHrString(e));
                releaseChannel("onAntNewChannelsAvailable");
            }
        }
    }

    /**
     * Retries the open that was deferred by BACKGROUND_SCAN_IN_USE once the reported state is no
     * longer in progress. Events that arrive while not waiting are ignored.
     */
    @Override
    protected void onAntBackgroundScanStateChange(BackgroundScanState backgroundScanState) {
        final String tag = "onAntBackgroundScanStateChange (" + toHrString(backgroundScanState) + ")";

        synchronized (ML) {
            if (!ML.isStarted) {
                L.e(tag, "not started, ignore");
                return;
            } else if (!ML.waitingForBackgroundScan) {
                L.v(tag, "not waiting for background scan event, ignore");
                return;
            } else if (backgroundScanState.isInProgress()) {
                L.v(tag, "background scan in progress, ignore");
                return;
            } else {
                // Background scan has stopped
                L.i(tag);

                // Cleared before opening, so that if openChannel hits BACKGROUND_SCAN_IN_USE again
                // it sets the flag anew and waits for the next event.
                ML.waitingForBackgroundScan = false;

                try {
                    openChannel(tag);
                } catch (AntCommandFailedException e) {
                    L.e(tag, toHrString(e));
                    releaseChannel(tag);
                }
            }
        }
    }

    @Override
    protected void onAntReceiveChannelEventMessage(EventCode eventCode, ChannelEventMessage channelEvent) {
        L.v("onAntReceiveChannelEventMessage", eventCode);

        // Only CHANNEL_CLOSED is acted on; other event codes are logged and dropped.
        switch (eventCode) {
        case CHANNEL_CLOSED:
            synchronized (ML) {
                if (ML.releaseChannel) {
                    L.d("onAntReceiveChannelEventMessage CHANNEL_CLOSED", "releaseChannel found");
                    ML.releaseChannel = false;
                    releaseChannel("onAntReceiveChannelEventMessage CHANNEL_CLOSED");
                } else if (ML.isStarted) {
                    L.d("onAntReceiveChannelEventMessage CHANNEL_CLOSED", "isStarted found, keep searching");

                    // While started, a closed channel is reconfigured before it is reopened, so
                    // any proximity change since the last configure is applied and the search
                    // continues.
                    try {
                        configureChannel(mANTChannelCfg, "onAntReceiveChannelEventMessage CHANNEL_CLOSED");
                        openChannel("onAntReceiveChannelEventMessage CHANNEL_CLOSED");
                    } catch (AntCommandFailedException e) {
                        L.e("onAntReceiveChannelEventMessage CHANNEL_CLOSED", toHrString(e));
                        releaseChannel("onAntReceiveChannelEventMessage CHANNEL_CLOSED");
                    }
                } else {
                    L.d("onAntReceiveChannelEventMessage CHANNEL_CLOSED", "channel closed, not searching");
                }
            }
            break;
        default:
            L.v("processReceivedMessage ignore channel event", eventCode);
            break;
        }
    }

    @Override
    protected void onAntReceiveDataMessage(DataMessage dataMessage) {
        // Relies on configureChannel having enabled channel-ID and RSSI output adapter-wide. A
        // message without extended data, an RSSI or a channel ID is dropped before any report is
        // made.
        if (!dataMessage.hasExtendedData()) {
            return;
        }

        ExtendedData extendedData = dataMessage.getExtendedData();

        if (extendedData == null) {
            return;
        }

        Rssi rssi = extractRssiFromDataMessage(dataMessage);

        if (rssi == null) {
            L.w("onAntReceiveDataMessage", "extractRssiFromDataMessage FAILED");
            return;
        }

        ChannelId channelId = extendedData.getChannelId();

        if (channelId == null) {
            L.w("onAntReceiveDataMessage", "getChannelId FAILED");
            return;
        }

        int rawDeviceType = channelId.getDeviceType();

        synchronized (ML) {
            // Device types that ANTSensorType does not map for this network give null and are
            // skipped, so only known sensor types reach the Parent.
            ANTSensorType antSensorType = ANTSensorType.toAntSensorType(mANTChannelCfg.getANTNetworkType(),
                    rawDeviceType);

            if (antSensorType == null) {
                L.w("onAntReceiveDataMessage", "unsupported deviceType", rawDeviceType, channelId, rssi);
                return;
            }

            final int deviceNumber = channelId.getDeviceNumber();
            final int transmissionType = channelId.getTransmissionType();

            final String tag = antSensorType + ":" + deviceNumber;

            // add returns true only the first time a ChannelId is seen since the last stop, so
            // onDeviceDiscovered fires once per device, always with existingSensor false here.
            if (ML.searchResults.add(channelId)) {
                L.d("onAntReceiveDataMessage", "device found", tag);
                mParent.onDeviceDiscovered(antSensorType, deviceNumber, transmissionType, false);
            }

            Rssi.RssiMeasurementType rssiMeasurementType = rssi.getMeasurementType();

            // RSSI is forwarded on every message, but only when it is measured in dBm; other
            // measurement types are ignored.
            if (Rssi.RssiMeasurementType.DBM == rssiMeasurementType) {
                final int dbm = rssi.getRssiValue();
                L.v("onAntReceiveDataMessage", "rssi found", tag, dbm);
                mParent.onRssiUpdate(antSensorType, deviceNumber, transmissionType, dbm);
            }
        }
    }

    @Override
    protected void onAntChannelDeath() {
        // Drops the reference to the dead channel so that the next onAntNewChannelsAvailable can
        // acquire a new one.
        ML.antChannel = null;
    }

    // //////////////////////////////////////////////////////////////////////
    // MUST_LOCK (synchronized) Methods
    // //////////////////////////////////////////////////////////////////////

    /**
     * throws AntCommandFailedException
     */
    private void openChannel(String lc) throws AntCommandFailedException {
        // Opens the held channel unless it is already open. A RemoteException releases the channel
        // and returns normally. BACKGROUND_SCAN_IN_USE is absorbed by setting
        // waitingForBackgroundScan, so onAntBackgroundScanStateChange retries the open later. Any
        // other command failure is rethrown for the caller to release.
        final String tag = lc + " openChannel";
        synchronized (ML) {
            if (ML.antChannel == null) {
                L.d(tag, "no channel");
                return;
            }

            if (ML.antChannel.isStateOpen()) {
                L.d(tag, "already open");
                return;
            }

            L.d(tag);

            try {
                ML.antChannel.open(0, 0, 0);
            } catch (RemoteException e) {
                L.e(tag, "RemoteException", e);
                e.printStackTrace();
                releaseChannel(tag);
            } catch (AntCommandFailedException e) {
                L.e(tag, toHrString(e));
                AntCommandFailureReason antCommandFailureReason = e.getFailureReason();

                switch (antCommandFailureReason) {
                case BACKGROUND_SCAN_IN_USE:
                    L.w(tag, "wait for background scan state to change");
                    ML.waitingForBackgroundScan = true;
                    break;
                default:
                    throw e;
                }
            }
        }
    }

    /**
     * throws ChannelNotAvailableException
     */
    private void acquireChannel(ANTChannelCfg antChannelCfg, String lc) throws ChannelNotAvailableException {
        // Acquires a channel that supports background scanning from ANTService, attaches this
        // manager's adapter and channel event receivers, then assigns the channel with background
        // scanning enabled. A RemoteException or command failure releases the channel and is
        // rethrown as ChannelNotAvailableException; an unsupported feature is also reported as
        // that exception.
        final String tag = lc + " acquireChannel";
        synchronized (ML) {
            if (ML.antChannel != null) {
                L.d(tag, "already acquired");
                return;
            }

            final Capabilities capabilities = new Capabilities();
            capabilities.supportBackgroundScanning(true);

            L.d(tag, antChannelCfg.getANTNetworkType());

            ML.antChannel = ANTService.acquireChannel(mParent.getContext(), antChannelCfg.getANTNetworkType(),
                    capabilities);

            if (ML.antChannel == null) {
                // Shouldn't happen
                L.e(tag, "acquireRawChannel FAILED");
                throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "Acquire failed");
            }

            try {
                final AntChannel antChannel = ML.antChannel.raw();

                antChannel.setAdapterEventHandler(mAdapterEventReceiver);
                antChannel.setChannelEventHandler(mChannelEventReceiver);

                final ExtendedAssignment extendedAssignment = new ExtendedAssignment();
                extendedAssignment.enableBackgroundScanning();

                try {
                    antChannel.assign(antChannelCfg.getChannelType(), extendedAssignment);
                } catch (UnsupportedFeatureException e) {
                    L.e(tag, "UnsupportedFeatureException", e);
                    throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN,
                            "Unexpected UnsupportedFeatureException");
                }

            } catch (RemoteException e) {
                L.e(tag, "RemoteException", e);
                releaseChannel(tag);
                throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "ANT Service error");
            } catch (AntCommandFailedException e) {
                L.e(tag, toHrString(e));
                releaseChannel(tag);
                throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "Assign failed");
            }
        }
    }

    /**
     * throws AntCommandFailedException
     */
    private void configureChannel(ANTChannelCfg antChannelCfg, String lc) throws AntCommandFailedException {
        // Applies the frequency, the period and the current proximity, and turns on channel-ID and
        // RSSI output, which onAntReceiveDataMessage needs. A RemoteException releases the channel
        // without throwing, so the openChannel that follows finds no channel and returns.
        final String tag = lc + " configureChannel";
        synchronized (ML) {
            if (ML.antChannel == null) {
                L.e(tag, "no channel");
                return;
            }

            try {
                final AntChannel antChannel = ML.antChannel.raw();

                antChannel.disableEventBuffer();
                antChannel.setRfFrequency(antChannelCfg.getFrequency());
                antChannel.setPeriod(antChannelCfg.getMessagePeriod());
                antChannel.setProximityThreshold(ML.proximity);

                final LibConfig libConfig = new LibConfig();
                libConfig.setEnableChannelIdOutput(true);
                libConfig.setEnableRssiOutput(true);
                antChannel.setAdapterWideLibConfig(libConfig);
            } catch (RemoteException e) {
                L.e(tag, "RemoteException", e);
                e.printStackTrace();
                releaseChannel(tag);
            }
        }
    }

    private void releaseChannel(String lc) {
        // Can be called repeatedly. With no channel held it only clears waitingForBackgroundScan,
        // so a pending scan retry is cancelled in either case.
        final String tag = lc + " releaseChannel";
        synchronized (ML) {
            ML.waitingForBackgroundScan = false;

            if (ML.antChannel == null) {
                L.v(tag, "already released");
                return;
            }

            L.i(tag);
            ML.antChannel.release();
            ML.antChannel = null;
        }
    }

    void setProximity(int newProximity) {
        // Stores the value as given, without a range check; it is applied at the next
        // configureChannel.
        synchronized (ML) {
            L.i("setProximity from", ML.proximity, "to", newProximity);
            ML.proximity = newProximity;
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // Create AntPlus
    // //////////////////////////////////////////////////////////////////////

    public static ANTChannelManagerDiscovery createAntPlus(Parent parent) {
        // Sets up a bidirectional slave channel on the ANT+ network.
        ANTChannelCfg cfg = new ANTChannelCfg(ANTNetworkType.ANT_PLUS, 57, 0, 8192, ChannelType.BIDIRECTIONAL_SLAVE);
        return new ANTChannelManagerDiscovery(cfg, parent);
    }

    // //////////////////////////////////////////////////////////////////////
    // Create SHIMANO
    // //////////////////////////////////////////////////////////////////////

    public static ANTChannelManagerDiscovery createShimano(Parent parent) {
        // Same as createAntPlus except for the network type and the fourth configuration value.
        ANTChannelCfg cfg = new ANTChannelCfg(ANTNetworkType.SHIMANO, 57, 0, 8198, ChannelType.BIDIRECTIONAL_SLAVE);
        return new ANTChannelManagerDiscovery(cfg, parent);
    }

    // //////////////////////////////////////////////////////////////////////
    // Package Methods
    // //////////////////////////////////////////////////////////////////////

    /**
     * @return true if started, false on failure.
     */
    @Override
    boolean start() {
        // Returns true at once if already started. Otherwise it returns true only when acquire and
        // configure succeed and open does not throw; an open deferred for a background scan also
        // counts, since searching resumes after the scan. isStarted is set before acquisition, so
        // after an acquisition failure the manager stays started and returns false, and
        // onAntNewChannelsAvailable can still bring the channel up later.
        long time = TimePeriod.upTimeMs();

        synchronized (ML) {
            boolean success = false;
            if (ML.isStarted) {
                L.e("start", "already started");
                return true;
            } else {
                ANTChecker.ANTStatus status = ANTChecker.checkStatus(mParent.getContext());
                // Any status other than SUPPORTED returns false without changing state.
                switch (status) {
                case SUPPORTED:
                    L.i("start");
                    ML.isStarted = true;
                    mANTChannelIntentListener.start(mParent.getContext());
                    try {
                        acquireChannel(mANTChannelCfg, "start");
                        configureChannel(mANTChannelCfg, "start");
                        openChannel("start");
                        success = true; // Searching
                    } catch (ChannelNotAvailableException e) {
                        L.e("start", "ChannelNotAvailableException", e);
                    } catch (AntCommandFailedException e) {
                        L.e("start", toHrString(e));
                        releaseChannel("start");
                    }
                    break;
                default:
                    L.e("start", "not supported", status);
                    return false;
                }
            }
            L.ie(success, "start", "took", TimePeriod.upTimeMs() - time, "ms");
            return success;
        }

    }

    @Override
    void stop() {
        // isStarted is cleared first, so callbacks that arrive during teardown see it and do not
        // reopen. Clearing searchResults means the next start reports every device again.
        synchronized (ML) {
            if (!ML.isStarted) {
                L.i("stop already stopped");
                return;
            }

            L.i("stop");

            ML.isStarted = false;

            mANTChannelIntentListener.stop();

            releaseChannel("stop");
            ML.searchResults.clear();

            // Prevent stale callbacks from any calls above
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    boolean isStarted() {
        synchronized (ML) {
            return ML.isStarted;
        }
    }

    // //////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return L.getTag();
    }

}
