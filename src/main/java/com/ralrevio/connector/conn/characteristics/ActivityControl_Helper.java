/*
 * Sends activity-type and activity-calibration commands to a device's control point and reports
 * the device's replies to listeners. Each send method encodes a request and writes it with
 * executeWriteCommand. Replies come back through processPacket, which updates ML and posts
 * listener callbacks to mCallbackHandler. Calibration reads and writes exclude each other:
 * ML.requesting or ML.sending marks the single transfer in flight, and mSendRecievePoller abandons
 * it if no reply comes in time. X_COUNTING calibration travels in two parts, so the part 0 reply
 * triggers the part 1 request or write.
 */
package com.ralrevio.connector.conn.characteristics;

import android.os.Build;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityTypePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_ResetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityTypePacket;
import com.ralrevio.connector.util.Features;

import java.util.concurrent.CopyOnWriteArraySet;

public class ActivityControl_Helper extends ControlPointHelper implements ActivityControl {

    private static final Logger L = new Logger("ActivityControl_Helper");

    /**
     * activityType is the type the device last reported. sending is the calibration being written,
     * and requesting is the type whose calibration is being read. requestingPart0 holds the first
     * half of an X_COUNTING read. Both send methods refuse while either flag is set, so at most
     * one of sending and requesting is non-null.
     */
    private static class MustLock {

        ActivityType activityType;
        CalibrationData sending;
        ActivityType requesting;
        byte[] requestingPart0;

    }

    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    private final MustLock ML = new MustLock();

    /**
     * Timeout guard for calibration transfers, started when a transfer begins and stopped when it
     * ends. Once getPollCountSec exceeds 20 it clears whichever flag is set and stops itself, so
     * new transfers can start. No listener is told about the timeout.
     */
    private final RunPoller mSendRecievePoller = RunPoller.main(1000, "ActivityControl_Helper", new Runnable() {

        @Override
        public void run() {
            if (mSendRecievePoller.getPollCountSec() > 20) {
                synchronized (ML) {
                    if (ML.sending != null) {
                        ML.sending = null;
                    } else if (ML.requesting != null) {
                        ML.requesting = null;
                        ML.requestingPart0 = null;
                    } else {
                        L.e("Unexpected timeout");
                    }
                    // Stopped even on the unexpected branch, so the guard never keeps firing with
                    // nothing pending.
                    mSendRecievePoller.stop();
                }
            }
        }
    });

    public ActivityControl_Helper(Observer observer, BTLECharacteristic.Type type) {
        super(observer, type);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // ActivityControl
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public ActivityType getActivityType() {
        synchronized (ML) {
            return ML.activityType;
        }
    }

    @Override
    public boolean sendGetActivityCalibration(ActivityType activityType) {

        L.i("sendGetActivityCalibrationData", activityType, 0);

        // Only these four types have calibration data to read; any other type is rejected without
        // writing anything. Every path in this case block returns, so it never falls through to
        // default.
        switch (activityType) {

            case X_COUNTING:
            case CYCLING:
            case INDOOR_CYCLING:
            case RUNNING:
                synchronized (ML) {
                    if (ML.sending != null) {
                        L.e("sendGetActivityCalibrationData send in progress");
                        return false;

                    } else if (ML.requesting != null) {
                        L.e("sendGetActivityCalibrationData request in progress");
                        return false;

                    } else {
                        // Only part 0 is requested here. For X_COUNTING, part 1 is requested from
                        // processPacket once part 0 arrives. The flags are set only after a
                        // successful write, so a failed write leaves the helper free for another
                        // transfer.
                        if (executeWriteCommand(TXCPR_GetActivityCalibrationPacket.encodeReq(activityType, 0),
                                Packet.Type.TXCPR_GetActivityCalibrationPacket).success()) {
                            ML.requesting = activityType;
                            // Cleared so that leftover part 0 data from an abandoned X_COUNTING
                            // read cannot be joined with a new reply.
                            ML.requestingPart0 = null; // For XCount
                            mSendRecievePoller.start();
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            default:
                L.e("sendGetActivityCalibrationData no calib data for activityType", activityType);
                return false;
        }
    }

    @Override
    public boolean sendGetActivityType() {
        L.i("sendGetActivityType");
        // Not guarded by ML or the poller, so it may be sent while a calibration transfer is in
        // flight.
        return executeWriteCommand(TXCPR_GetActivityTypePacket.encodeReq(),
                Packet.Type.TXCPR_GetActivityTypePacket).success();
    }

    @Override
    public boolean sendResetActivityCalibration(ActivityType activityType) {
        L.i("sendResetActivityCalibrationData", activityType);
        // Resets are not tracked by the flags or the timeout guard; the reply is simply passed to
        // listeners.
        return executeWriteCommand(TXCPR_ResetActivityCalibrationPacket.encodeReq(activityType),
                Packet.Type.TXCPR_ResetActivityCalibrationPacket).success();
    }

    @Override
    public boolean sendSetActivityCalibration(CalibrationData calibrationData) {

        L.i("sendSetActivityCalibrationData", calibrationData);

        synchronized (ML) {
            if (ML.sending != null) {
                L.e("sendSetActivityCalibrationData send in progress");
                return false;

            } else if (ML.requesting != null) {
                L.e("sendSetActivityCalibrationData request in progress");
                return false;

            } else {
                ActivityType activityType = calibrationData.getActivityType();

                // Writes part 0 only. A single-part calibration finishes on its reply, and an
                // X_COUNTING one has part 1 written from processPacket after part 0 is
                // acknowledged.
                if (executeWriteCommand(TXCPR_SetActivityCalibrationPacket.encodeReq(activityType, 0, calibrationData.getData(0)),
                        Packet.Type.TXCPR_SetActivityCalibrationPacket).success()) {
                    ML.sending = calibrationData;
                    mSendRecievePoller.start();
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public boolean sendSetActivityType(ActivityType requestedActivityType) {
        L.i("sendSetActivityType", requestedActivityType);
        // ELLIPTICAL can be selected as an activity type even though it has no calibration data.
        // Any ActivityType constant not listed in one of the cases throws AssertionError, so a new
        // enum value needs a case here.
        switch (requestedActivityType) {
            case X_COUNTING:
            case CYCLING:
            case INDOOR_CYCLING:
            case ELLIPTICAL:
            case RUNNING:
                return executeWriteCommand(TXCPR_SetActivityTypePacket.encodeReq(requestedActivityType), Packet.Type.TXCPR_SetActivityTypePacket).success();

            case NONE:
            case SWIMMING:
            case RUNNING_FILTERED:
                L.e("sendSetActivityType", requestedActivityType, "not supported");
                return false;

            default:
                throw new AssertionError(requestedActivityType.name());
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // ControlPointHelper
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        // Nothing is registered or queried unless the feature flag is on and the product type
        // matches.
        if (Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_CONTROL)) {
            final ProductType productType = getObserver().getProductType();

            if (productType == ProductType.WAHOO_TICKR_X) {
                registerCapability(Capability.CapabilityType.ActivityControl);
                // The reply, handled in processPacket, fills ML.activityType for getActivityType.
                sendGetActivityType();
            } else {
                L.e("onDeviceConnected not a tickrx");
            }
        } else {
            L.i("onDeviceConnected feature not enabled");
        }
    }

    @Override
    public void processPacket(Packet packet) {

        // The cases that touch ML hold its lock for the whole reply, so they never interleave with
        // a send method checking or setting the flags.
        switch (packet.getType()) {
            case TXCPR_GetActivityTypePacket: {
                synchronized (ML) {
                    TXCPR_GetActivityTypePacket p = (TXCPR_GetActivityTypePacket) packet;
                    if (p.success()) {
                        // checkSetPreSdk18Notifs switches on ML.activityType, so it runs after
                        // this assignment and inside the same lock.
                        ML.activityType = p.getActivityType();
                        notifyGetActivityType(true, ML.activityType);

                        checkSetPreSdk18Notifs();
                    } else {
                        notifyGetActivityType(false, null);
                    }
                }
                break;
            }
            case TXCPR_SetActivityTypePacket: {
                synchronized (ML) {
                    TXCPR_SetActivityTypePacket p = (TXCPR_SetActivityTypePacket) packet;
                    ActivityType requestedActivityType = p.getRequestedActivityType();
                    // The device's actual type is stored even when the set failed, and listeners
                    // get both the requested and the actual type so they can tell the two apart.
                    ML.activityType = p.getActualActivityType();
                    notifySetActivityType(p.success(), requestedActivityType, ML.activityType);

                    checkSetPreSdk18Notifs();
                }
                break;
            }
            case TXCPR_GetActivityCalibrationPacket: {
                synchronized (ML) {
                    TXCPR_GetActivityCalibrationPacket p = (TXCPR_GetActivityCalibrationPacket) packet;

                    // true ends the transfer after this reply; only a successful X_COUNTING part 0
                    // followed by a successful part 1 request keeps it open.
                    boolean stopPoll = true;

                    // A reply with nothing pending, for example one that arrives after the timeout
                    // cleared the flag, is logged and dropped without a callback.
                    if (ML.requesting != null) {
                        ActivityType activityType = p.getActivityType();
                        if (p.success()) {
                            switch (activityType) {
                                case RUNNING: {
                                    // A null from fromData means the payload could not be decoded,
                                    // and listeners get a failure with no data.
                                    CalibrationDataRun calibData = CalibrationDataRun.fromData(p.getData());
                                    if (calibData != null) {
                                        L.i("processPacket run calib data ok", calibData);
                                        notifyGetActivityCalibration(true, activityType, calibData);
                                    } else {
                                        L.e("processPacket failed to decode run calib data", p);
                                        notifyGetActivityCalibration(false, activityType, null);
                                    }
                                    break;
                                }
                                case X_COUNTING: {
                                    int part = p.getPart();
                                    if (part == 0) {
                                        // Part 0 is kept until part 1 arrives; stopPoll stays
                                        // false so the flag and the timeout guard stay live across
                                        // both round trips.
                                        ML.requestingPart0 = p.getData();
                                        stopPoll = false;
                                        if (executeWriteCommand(TXCPR_GetActivityCalibrationPacket.encodeReq(activityType, 1),
                                                Packet.Type.TXCPR_GetActivityCalibrationPacket).success()) {
                                            L.i("processPacket requesting xcount calib data part 1");
                                        } else {
                                            L.e("processPacket failed to request xcount calib data part 1");
                                            // The part 1 request could not be written, so the
                                            // transfer ends here with a failure rather than
                                            // waiting for the timeout.
                                            stopPoll = true;
                                            notifyGetActivityCalibration(false, activityType, null);
                                        }
                                    } else if (part == 1) {
                                        // Both halves are joined into one calibration object;
                                        // fromData returning null is reported as a failure.
                                        CalibrationDataXCount calibData = CalibrationDataXCount.fromData(ML.requestingPart0, p.getData());
                                        if (calibData != null) {
                                            L.i("processPacket xcount calib data ok", calibData);
                                            notifyGetActivityCalibration(true, activityType, calibData);
                                        } else {
                                            L.e("processPacket failed to decode xcount calib data", p);
                                            notifyGetActivityCalibration(false, activityType, null);
                                        }
                                    } else {
                                        L.e("processPacket unexpected XCount part", part);
                                        notifyGetActivityCalibration(false, activityType, null);
                                    }
                                    break;
                                }
                                default:
                                    L.e("processPacket unexpected calib activity type", p);
                                    notifyGetActivityCalibration(false, activityType, null);
                                    break;
                            }
                        } else {
                            L.e("processPacket device responded error", p);
                            notifyGetActivityCalibration(false, activityType, null);
                        }
                    } else {
                        L.e("processPacket unexpected TXCPR_GetActivityCalibrationPacket");
                    }

                    // Ending clears both request fields so new transfers are accepted. Continuing
                    // restarts the guard for the part 1 round trip.
                    if (stopPoll) {
                        ML.requesting = null;
                        ML.requestingPart0 = null;
                        mSendRecievePoller.stop();
                    } else {
                        mSendRecievePoller.restart();
                    }
                }
                break;
            }
            case TXCPR_SetActivityCalibrationPacket: {
                synchronized (ML) {
                    TXCPR_SetActivityCalibrationPacket p = (TXCPR_SetActivityCalibrationPacket) packet;

                    boolean stopPoll = true;

                    // A reply with no pending write is logged and dropped.
                    if (ML.sending != null) {
                        CalibrationData calibData = ML.sending;

                        // A single-part run calibration finishes on this one reply. A
                        // CalibrationData of any other class ends the transfer without a callback.
                        if (calibData instanceof CalibrationDataRun) {
                            notifySetActivityCalibration(p.success(), p.getActivityType());
                        } else if (calibData instanceof CalibrationDataXCount) {
                            // The part 0 acknowledgement leads straight to writing part 1 from
                            // calibData.getData(1). Listeners hear only the final result, or a
                            // failure if that write cannot be sent.
                            if (p.getPart() == 0) {
                                stopPoll = false;
                                if (executeWriteCommand(
                                        TXCPR_SetActivityCalibrationPacket.encodeReq(ActivityType.X_COUNTING, 1, calibData.getData(1)),
                                        Packet.Type.TXCPR_SetActivityCalibrationPacket).success()) {
                                    // Don't notify part 0 succeeded
                                } else {
                                    stopPoll = true;
                                    notifySetActivityCalibration(false, ActivityType.X_COUNTING);
                                }
                            } else {
                                notifySetActivityCalibration(p.success(), ActivityType.X_COUNTING);
                            }
                        }

                    } else {
                        L.e("processPacket unexpected TXCPR_SetActivityCalibrationPacket");
                    }

                    // Mirrors the read path: ending clears ML.sending and stops the guard, and
                    // continuing restarts it for part 1.
                    if (stopPoll) {
                        ML.sending = null;
                        mSendRecievePoller.stop();
                    } else {
                        mSendRecievePoller.restart();
                    }
                }
                break;
            }
            case TXCPR_ResetActivityCalibrationPacket: {
                // Handled outside the lock because resets touch no ML state.
                TXCPR_ResetActivityCalibrationPacket p = (TXCPR_ResetActivityCalibrationPacket) packet;
                notifyResetActivityCalibration(p.success(), p.getActivityType());
                break;
            }
            default:
                break;
        }
    }

    /**
     * If android OS version <= 18 perform additional notify set or unset according to activityType
     */
    private void checkSetPreSdk18Notifs() {
        // On SDK 18 and below this helper switches the speed/cadence notifications itself to match
        // ML.activityType. Running types turn on run notifications, cycling types turn on cycle
        // notifications, and the rest turn both off. The unwanted notification is queued off
        // before the wanted one is queued on. Callers hold ML.
        if (Build.VERSION.SDK_INT <= 18) {
            BTLEDevice btleDevice = getCpObserver().getBtleDevice();
            switch (ML.activityType) {
                case RUNNING:
                case RUNNING_FILTERED:
                    btleDevice.queueSetNotif(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT, false);
                    btleDevice.queueSetNotif(BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT, true);
                    break;
                case X_COUNTING:
                case NONE:
                case SWIMMING:
                case ELLIPTICAL:
                    btleDevice.queueSetNotif(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT, false);
                    btleDevice.queueSetNotif(BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT, false);
                    break;
                case CYCLING:
                case INDOOR_CYCLING:
                    btleDevice.queueSetNotif(BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT, false);
                    btleDevice.queueSetNotif(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT, true);
                    break;
                default:

            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Listeners
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyGetActivityCalibration(final boolean success, final ActivityType activityType, final CalibrationData calibrationData) {
        L.ie(success, "notifyGetActivityCalibration", success, calibrationData);
        // Callbacks are posted to mCallbackHandler, so listeners run later, outside the ML lock
        // and off the thread that handled the packet. The listener set is read when the runnable
        // runs, not when it is posted.
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onGetActivityCalibration(success, activityType, calibrationData);
                }
            }
        });
    }

    private void notifyGetActivityType(final boolean sucess, final ActivityType currentActivityType) {
        L.ie(sucess, "notifyGetActivityType", sucess, currentActivityType);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onGetActivityType(sucess, currentActivityType);
                }
            }
        });
    }

    private void notifyResetActivityCalibration(final boolean sucess, final ActivityType activityType) {
        L.i("notifyResetActivityCalibration", sucess, activityType);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onResetActivityCalibration(sucess, activityType);
                }
            }
        });
    }

    private void notifySetActivityCalibration(final boolean sucess, final ActivityType activityType) {
        L.i("notifySetActivityCalibration", sucess, activityType);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetActivityCalibration(sucess, activityType);
                }
            }
        });
    }

    private void notifySetActivityType(final boolean sucess, final ActivityType requestedActivityType, final ActivityType currentActivityType) {
        L.ie(sucess, "notifySetActivityType", sucess, requestedActivityType, currentActivityType);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetActivityType(sucess, requestedActivityType, currentActivityType);
                }
            }
        });
    }

}
