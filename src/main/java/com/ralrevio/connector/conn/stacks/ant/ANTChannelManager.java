/*
 * Base for code that runs one ANT channel from an ANTChannelCfg: subclasses implement start and
 * stop and override the protected onAnt hooks they need. Three receivers take events: the intent
 * listener for newly free channels, the adapter handler for burst and background-scan changes, and
 * the channel handler for channel death and incoming messages. Except for the new-channels hook,
 * which is called directly, each forwarded event is posted to mHandler, so the hooks run one after
 * another on that handler in the order they were posted. Null events are dropped, and channel
 * status, event buffer and library config changes are only logged.
 */
package com.ralrevio.connector.conn.stacks.ant;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.AcknowledgedDataMessage;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;

public abstract class ANTChannelManager {

    /**
     * Every hook except onAntNewChannelsAvailable is run through this handler.
     */
    protected final Handler mHandler = Handler.main("ANTChannelManager");

    protected final ANTChannelCfg mANTChannelCfg;

    public ANTChannelManager(ANTChannelCfg channelConfig) {
        mANTChannelCfg = channelConfig;
    }

    /**
     * Package-private, so only code in this package can start or stop a manager.
     */
    abstract boolean start();

    abstract void stop();

    protected abstract Logger L();

    // ================================================================================================================
    // Protected Interface
    // ================================================================================================================

    protected void onAntNewChannelsAvailable(int numChannelsAvailable) {
    }

    /**
     * Empty defaults: each hook does nothing unless a subclass overrides it.
     */
    protected void onAntAdapterBurstStateChange(final BurstState bs) {
    }

    protected void onAntBackgroundScanStateChange(final BackgroundScanState bss) {
    }

    protected void onAntReceiveDataMessage(final DataMessage dataMessage) {
    }

    protected void onAntReceiveChannelEventMessage(final EventCode code, final ChannelEventMessage cem) {
    }

    protected void onAntChannelDeath() {
    }

    // ================================================================================================================
    // ANT - Adapter
    // ================================================================================================================

    protected final ANTChannelIntentListener mANTChannelIntentListener = new ANTChannelIntentListener() {

        // Unlike the other events, this one is not posted to mHandler; the hook runs on the thread
        // that called onReceive.
        @Override
        protected void onNewChannelsAvailable(int numChannelsAvailable) {
            ANTChannelManager.this.L().v("<< ANT onNewChannelsAvailable", numChannelsAvailable);
            onAntNewChannelsAvailable(numChannelsAvailable);
        }

    };

    protected final IAntAdapterEventHandler mAdapterEventReceiver = new IAntAdapterEventHandler() {

        @Override
        public void onBackgroundScanStateChange(final BackgroundScanState bss) {
            L().v("<< ANT onBackgroundScanStateChange", toHrString(bss));
            // A null state is still logged above, where toHrString prints it as null, but it never
            // reaches the hook.
            if (bss == null) return;
            // Posting moves the hook off the calling thread and keeps it in order with the other
            // posted events.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAntBackgroundScanStateChange(bss);
                }
            });
        }

        @Override
        public void onBurstStateChange(final BurstState bs) {
            L().v("<< ANT onBurstStateChange", bs);
            if (bs == null) return;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAntAdapterBurstStateChange(bs);
                }
            });
        }

        // Event buffer and library config changes are only logged; there is no hook for them.
        @Override
        public void onEventBufferSettingsChange(final EventBufferSettings ebs) {
            L().v("<< ANT onEventBufferSettingsChange", ebs);
        }

        @Override
        public void onLibConfigChange(final LibConfig lc) {
            L().v("<< ANT onLibConfigChange", lc);
        }

    };

    // ================================================================================================================
    // ANT - Channel
    // ================================================================================================================

    protected final IAntChannelEventHandler mChannelEventReceiver = new IAntChannelEventHandler() {

        @Override
        public void onChannelDeath() {
            L().v("<< onChannelDeath");
            // Posted like the other events, so messages already queued on the handler are handled
            // before the death hook runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAntChannelDeath();
                }
            });
        }

        @Override
        public void onReceiveMessage(MessageFromAntType messageType, final AntMessageParcel antParcel) {
            // Messages missing a type or a parcel are dropped without logging.
            if (messageType == null) return;
            if (antParcel == null) return;

            switch (messageType) {
                case BROADCAST_DATA: {
                    L().v("<< ANT onReceiveMessage ", messageType);
                    // The parcel is parsed into a BroadcastDataMessage inside the runnable, so
                    // parsing happens on the handler's thread. All three data types reach the same
                    // onAntReceiveDataMessage hook, which can tell them apart by class.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAntReceiveDataMessage(
                                    new BroadcastDataMessage(antParcel));
                        }
                    });
                    break;
                }
                case ACKNOWLEDGED_DATA: {
                    L().v("<< ANT onReceiveMessage ", messageType);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAntReceiveDataMessage(new AcknowledgedDataMessage(antParcel));
                        }
                    });
                    break;
                }
                case BURST_TRANSFER_DATA: {
                    L().v("<< ANT onReceiveMessage ", messageType);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAntReceiveDataMessage(
                                    new BurstTransferDataMessage(antParcel));
                        }
                    });
                    break;
                }
                case CHANNEL_EVENT: {
                    // Unlike the data messages, the event message is parsed before posting, so its
                    // event code can be logged here and handed to the hook together with the
                    // message.
                    final ChannelEventMessage cem = new ChannelEventMessage(antParcel);
                    final EventCode code = cem.getEventCode();
                    L().v("<< ANT onReceiveMessage ", messageType, code);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAntReceiveChannelEventMessage(code, cem);
                        }
                    });
                    break;
                }
                // Channel status is only logged and never forwarded. Message types with no case
                // here are ignored.
                case CHANNEL_STATUS: {
                    final ChannelStatusMessage csm = new ChannelStatusMessage(antParcel);
                    L().v("<< ANT ChannelStatusMessage", csm.getChannelState());
                }
            }
        }

    };

    // ================================================================================================================
    // Utility Methods
    // ================================================================================================================

    @SuppressWarnings("unused")
    protected static String toHrString(BackgroundScanState bss) {
        // In-progress is checked before configured, so a state that is both prints InProgress; a
        // state that is neither prints Nothing.
        if (bss == null) {
            return "null";
        } else if (bss.isInProgress()) {
            return "InProgress";
        } else if (bss.isConfigured()) {
            return "Configured";
        } else {
            return "Nothing";
        }
    }

    @SuppressWarnings("unused")
    protected static String toHrString(AntCommandFailedException acfe) {
        // Builds the attempted message type and the failure reason separated by a space. Only a
        // CHANNEL_RESPONSE failure adds a third part, the response code, which prints as null when
        // the exception carries no response message.
        StringBuilder sb = new StringBuilder();

        MessageFromHostType attemptedMessageType = acfe.getAttemptedMessageType();
        AntCommandFailureReason failureReason = acfe.getFailureReason();

        sb.append(attemptedMessageType).append(" ").append(failureReason);

        if (failureReason == AntCommandFailureReason.CHANNEL_RESPONSE) {
            ChannelResponseMessage responseMessage = acfe.getResponseMessage();
            ResponseCode responseCode = responseMessage != null ? responseMessage.getResponseCode()
                    : null;

            sb.append(" ").append(responseCode);
        }

        return sb.toString();
    }

    @SuppressWarnings("unused")
    protected static Rssi extractRssiFromDataMessage(final DataMessage message) {
        // Returns null when the message carries no extended data or that data is null, and
        // otherwise returns whatever getRssi gives. The message itself must not be null.
        if (!message.hasExtendedData()) {
            return null;
        }

        ExtendedData extendedData = message.getExtendedData();
        if (extendedData == null) {
            return null;
        }

        return extendedData.getRssi();
    }

}
