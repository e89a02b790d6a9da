/*
 * Connects an ANT+ bike power device to the app's crank-length and manual zero-calibration
 * capabilities. Each caller request becomes a command on a CmdQueue, which is created when the
 * device connects and stopped when it disconnects. A command's sendReq calls the PCC. The PCC
 * receivers then look up the queue's current command and feed it the request status and the data
 * message; the command reports to the queue with onCmdRsp. Mutable state lives in one MustLock
 * object that also serves as the lock, and listener callbacks are posted to mCallbackHandler.
 * After the first crank power measurement, crank length is requested once if it is still unknown.
 */
package com.ralrevio.connector.conn.characteristics;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc.CalibrationId;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc.CalibrationMessage;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc.CrankLengthSetting;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc.CrankLengthStatus;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc.CrankParameters;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc.ICalibrationMessageReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc.ICrankParametersReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc.IMeasurementOutputDataReceiver;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IRequestFinishedReceiver;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.CmdQueue;
import com.ralrevio.connector.util.CmdQueue.Cmd;
import com.ralrevio.connector.util.CmdQueue.CmdSendResult;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CPMCPA_Helper2 extends CharacteristicHelper implements ManualZeroCalibration, CrankLength {

    /**
     * Limits are in half-millimetres, checked after sendSetCrankLength rounds its input: 473
     * half-mm is 236.5 mm, and the minimum 2 * 110 = 220 half-mm is 110 mm, both inclusive.
     */
    public final static int CRANK_LENGTH_MAX_HALFMM = 473;
    public final static int CRANK_LENGTH_MIN_HALFMM = 2 * 110;
    
    /**
     * Timeout given to every command this class builds.
     */
    private final static int TIMEOUT_MS = 10 * 1000; // 10 seconds
    
    /**
     * One shared identity, passed when each Cmd is built and again to onCmdRsp; only the CmdType
     * tells the three command kinds apart.
     */
    private static final Object CLIENT_ID = new Object();

    private final Logger log;

    /**
     * Tags each command. onCmdRsp must be called with the tag of the command that is completing.
     */
    private static enum CmdType {
        GET_CRANK, SET_CRANK, MAN_ZERO
    }

    /**
     * Guards every field in MustLock. Nested locks are always taken in the order state, then the
     * command's own monitor.
     */
    private final MustLock state = new MustLock();

    /**
     * One receiver serves all three PCC requests and carries no hint of which request finished, so
     * it routes the status to whatever command the queue currently holds.
     */
    private final IRequestFinishedReceiver mRequestFinishedReceiver = new IRequestFinishedReceiver() {

        @Override
        public void onNewRequestFinished(RequestStatus status) {
            synchronized (state) {
                if (state.queue == null) {
                    log.e("<< PCC onNewRequestFinished no queue", status);
                    return;
                }

                Cmd cmd = state.queue.getCmd();

                if (cmd == null) {
                    log.e("<< PCC onNewRequestFinished no outstanding cmd", status);
                    return;
                }

                // Any status other than SUCCESS, including timeouts or device errors, counts as
                // failure.
                boolean success = status == RequestStatus.SUCCESS;

                log.ie(success, "<< PCC onNewRequestFinished", cmd, status);

                if (cmd instanceof GetCrankLengthCmd) {
                    GetCrankLengthCmd cmdGetCrankLengh = (GetCrankLengthCmd) cmd;
                    cmdGetCrankLengh.onRequestFinished(success);  // Causes onCmdRspOk / onCmdFail

                } else if (cmd instanceof ManualZeroCmd) {
                    ManualZeroCmd cmdManualZero = (ManualZeroCmd) cmd;
                    cmdManualZero.onRequestFinished(success);  // Causes onCmdRspOk / onCmdFail

                } else if (cmd instanceof SetCrankLengthCmd) {
                    SetCrankLengthCmd cmdSetCrankLengh = (SetCrankLengthCmd) cmd;
                    cmdSetCrankLengh.onRequestFinished(success);  // Causes onCmdRspOk / onCmdFail

                } else {
                    log.e("onNewRequestFinished unexpected cmd", cmd);
                }
            }

        }
    };

    /**
     * Delivers the answer to requestCrankParameters. It caches the length and the set permission,
     * then supplies the data half of a pending GetCrankLengthCmd.
     */
    private final ICrankParametersReceiver mCrankParametersReceiver = new ICrankParametersReceiver() {

        @Override
        public void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags,
                CrankParameters crankParameters) {

            // Each of these three null checks returns before touching state, so a partial message
            // neither changes the cached length nor completes the current command.
            if (crankParameters == null) {
                log.e("<< PCC onNewCrankParameters crankParameters null");
                return;
            }

            CrankLengthStatus crankLengthStatus = crankParameters.getCrankLengthStatus();

            if (crankLengthStatus == null) {
                log.e("<< PCC onNewCrankParameters crankLengthStatus null");
                return;
            }

            BigDecimal crankLengthBigDec = crankParameters.getFullCrankLength();

            if (crankLengthBigDec == null) {
                log.e("<< PCC onNewCrankParameters crankLengthBigDec null");
                return;
            }

            synchronized (state) {

                // Negative lengths are clamped to zero, so -3.0 is stored as 0 mm.
                final double crankLengthMm = Math.max(0.0f, crankLengthBigDec.doubleValue());
                state.crankLength = Distance.fromMm(crankLengthMm);
                
                // Track setCrankLength ability
                switch (crankLengthStatus) {
                // A default, invalid or manually set length can always be overwritten. An
                // automatically measured length can be set only when the device reports auto crank
                // length support. A status not listed here keeps the previous value.
                case DEFAULT_USED:
                case INVALID_CRANK_LENGTH:
                case SET_MANUALLY:          state.isSetCrankLengthSupported = true;
                                            break;
                case SET_AUTOMATICALLY:     if (crankParameters.isAutoCrankLengthSupported()) {
                                                state.isSetCrankLengthSupported = true;
                                            } else {
                                                state.isSetCrankLengthSupported = false;
                                            }
                                            break;
                }
                
                log.i("<< PCC onNewCrankParameters", crankLengthStatus, "crankLength=" + state.crankLength,
                        "setAllowed=" + state.isSetCrankLengthSupported);
                // Runs on every parameters message, so CrankLength becomes a capability only after
                // the device has answered at least once.
                registerCapability(Capability.CapabilityType.CrankLength);


                // If another command is current, for example a manual zero, the cached values
                // above are still updated, but only a log line is written for the queue.
                if (state.queue != null) {
                    final Cmd cmd = state.queue.getCmd();
                    if (cmd instanceof GetCrankLengthCmd) {
                        GetCrankLengthCmd cmdGetCrankLengh = (GetCrankLengthCmd) cmd;
                        cmdGetCrankLengh.onCrankLengthRcvd(state.crankLength != null); // Causes onCmdRspOk / onCmdFail                        
                    } else {
                        log.e("onNewCrankParameters unexpected cmd", cmd);
                    }
                } else {
                    log.e("onNewCrankParameters no queue");
                }
                
                // Listeners are told on every message, even when the value has not changed.
                notifySetCrankLengthSupport(state.isSetCrankLengthSupported);
            }
        }
    };

    /**
     * Delivers the outcome of requestManualCalibration. It converts the message to an int result,
     * or null on failure, then supplies the data half of a pending ManualZeroCmd.
     */
    private final ICalibrationMessageReceiver mCalibrationMessageReceiver = 
        new ICalibrationMessageReceiver() {

        @Override
        public void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags,
                CalibrationMessage calibrationMessage) {

            // Stays null unless the id is one of the two success ids below; null is what marks
            // failure further down.
            Integer data = null; // When calibration fails

            if (calibrationMessage == null) {
                log.e("<< PCC onNewCalibrationMessage calibrationMessage null");
                return;
            }

            // Extract data depending on the CalibrationId
            if (CalibrationId.GENERAL_CALIBRATION_SUCCESS == calibrationMessage.calibrationId) {
                if (calibrationMessage.calibrationData != null) {
                    data = calibrationMessage.calibrationData;
                    log.i("<< PCC onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS data=" + data);
                }
                else {
                    data = 0;
                    log.w("<< PCC onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS no calibrationData, using 0");
                }

            } else if (CalibrationId.CTF_ZERO_OFFSET == calibrationMessage.calibrationId) {
                if (calibrationMessage.ctfOffset != null) {
                    data = calibrationMessage.ctfOffset;
                    log.i("<< PCC onNewCalibrationMessage CTF_ZERO_OFFSET data=" + data);
                } else {
                    data = 0;
                    log.w("<< PCC onNewCalibrationMessage CTF_ZERO_OFFSET no ctfOffset, using 0");
                }
            } else {
                // All other CalibrationId values indicate a calibration failure
                log.e("<< PCC onNewCalibrationMessage FAILED", calibrationMessage.calibrationId);
            }

            synchronized (state) {
                final boolean success = data != null;

                if (success) {
                    // A failed calibration leaves any earlier result in place, so
                    // getManualZeroCalibrationResult can still return the previous run's value.
                    state.manualZeroCalibrationResult = new MyManualZeroCalibrationResult(data);
                }

                if (state.queue != null) {
                    final Cmd cmd = state.queue.getCmd();
                    if (cmd instanceof ManualZeroCmd) {
                        ManualZeroCmd cmdManZero = (ManualZeroCmd) cmd;
                        cmdManZero.onManualZeroRcvd(success); // Causes onCmdRspOk / onCmdFail
                    } else {
                        log.e("onNewCalibrationMessage unexpected cmd", cmd);
                    }
                } else {
                    log.e("onNewCalibrationMessage queue null");
                }
            }
        }
    };

    /**
     * requestManualCalibration needs this receiver argument; the data it gets is ignored.
     */
    private final IMeasurementOutputDataReceiver mMeasurementOutputDataReceiver = 
        new IMeasurementOutputDataReceiver() {

        @Override
        public void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags_unUsed,
                int unCalibratedData, int calibratedData, BigDecimal calibrationId_unUsed,
                BigDecimal most_recent_data_unUsed) {
        }
    };

    // CrankLengthCapability interface
    private Set<CrankLength.Listener> mCrankLengthListeners = new CopyOnWriteArraySet<CrankLength.Listener>();

    /**
     * Copy-on-write sets let the posted notification loops iterate while listeners are added or
     * removed from other threads. Adding the same listener twice has no effect.
     */
    @Override
    public void addListener(CrankLength.Listener listener) {
        mCrankLengthListeners.add(listener);
    }

    @Override
    public void removeListener(CrankLength.Listener listener) {
        mCrankLengthListeners.remove(listener);
    }

    /**
     * Null until the first parameters message or a successful set.
     */
    @Override
    public Distance getCrankLength() {
        synchronized (state) {
            return state.crankLength;
        }
    }

    /**
     * Returns true as soon as the command is queued; the device's answer arrives later through
     * onGetCrankLengthResponse. Returns false only when no queue exists, i.e. the device is not
     * connected.
     */
    @Override
    public boolean sendGetCrankLength() {

        synchronized (state) {

            if (state.queue != null) {
                log.i(">> QUEUE sendGetCrankLength");
                state.queue.add(true, new GetCrankLengthCmd());
                return true;
            }
            
            log.e("sendGetCrankLength no queue");
            return false;
        }
    }

    /**
     * Refuses when support is still unknown (null) or false, when the rounded length is out of
     * range, or when there is no queue. The outcome arrives later through
     * onSetCrankLengthResponse.
     */
    @Override
    public boolean sendSetCrankLength(Distance crankLengthToSet) {

        synchronized (state) {
            if (state.isSetCrankLengthSupported == null || !state.isSetCrankLengthSupported) {
                log.w("sendSetCrankLength not allowed");
                return false;
            }

            final double crankLengthDoubleMm = crankLengthToSet.asMm();

            // Snaps the length to the nearest half-millimetre: 172.3 mm gives 344.6, which rounds
            // to 345 half-mm and is sent as 172.5 mm.
            final long crankLengthHalfMm = Math.round(2.0D * crankLengthDoubleMm);

            // The range is checked on the rounded value, so 236.74 mm (473.48, which rounds to
            // 473) is accepted, while 236.76 mm (473.52, which rounds to 474) is rejected.
            if ((crankLengthHalfMm < CRANK_LENGTH_MIN_HALFMM) || (crankLengthHalfMm > CRANK_LENGTH_MAX_HALFMM)) {
                log.e("sendSetCrankLength too big or too small", crankLengthDoubleMm);
                return false;
            }

            if (state.queue == null) {
                log.e("sendSetCrankLength no queue");
                return false;
            }

            final double fixedCrankLengthDoubleMm = (1.0D * crankLengthHalfMm) / 2.0D;
            log.i("sendSetCrankLength", crankLengthDoubleMm, "fixed to", fixedCrankLengthDoubleMm);
            // Any multiple of 0.5 is exact in binary, so the BigDecimal holds exactly the snapped
            // value with no long fraction.
            final BigDecimal fixedCrankLengthBigDecMm = new BigDecimal(fixedCrankLengthDoubleMm);

            log.i(">> QUEUE sendSetCrankLength");
            state.queue.add(true, new SetCrankLengthCmd(fixedCrankLengthBigDecMm));
            return true;
        }
    }
    
    /**
     * Null means no parameters message has arrived yet, which is different from false.
     */
    @Override
    public Boolean isSetCrankLengthSupported() {
        synchronized (state) {
            return state.isSetCrankLengthSupported;
        }
    }

    // ManualZeroCalibrationCapability interface
    private Set<ManualZeroCalibration.Listener> mManualZeroCalibrationListeners =
            new CopyOnWriteArraySet<ManualZeroCalibration.Listener>();

    @Override
    public void addListener(ManualZeroCalibration.Listener listener) {
        mManualZeroCalibrationListeners.add(listener);
    }

    @Override
    public void removeListener(ManualZeroCalibration.Listener listener) {
        mManualZeroCalibrationListeners.remove(listener);
    }

    /**
     * Null until a calibration has succeeded.
     */
    @Override
    public ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        synchronized (state) {
            return state.manualZeroCalibrationResult;
        }
    }

    /**
     * As with the crank requests, true means only that the command was queued.
     */
    @Override
    public boolean sendStartManualZeroCalibration() {

        synchronized (state) {

            if (state.queue != null) {
                log.i(">> QUEUE sendStartManualZeroCalibration");
                state.queue.add(true, new ManualZeroCmd());
                return true;
            }

            log.e("sendStartManualZeroCalibration no queue");
            return false;
        }
    }

    /**
     * Holds a single int: the general calibration data or the CTF zero offset, depending on the
     * message. It is returned as both calibration data and torque offset; strain ticks and
     * temperature are always -1.
     */
    private static class MyManualZeroCalibrationResult implements ManualZeroCalibrationResult {
        private final int mCalibrationData;

        public MyManualZeroCalibrationResult(int calibrationData) {
            mCalibrationData = calibrationData;
        }

        public int getCalibrationData() {
            return mCalibrationData;
        }

        @Override
        public int getStrainTicks() {
            return -1;
        }

        @Override
        public int getTorqueOffset() {
            return mCalibrationData;
        }

        @Override
        public int getTemperatureDegC() {
            return -1;
        }

        @Override
        public String toString() {
            return "MyManualZeroCalibrationResult [mCalibrationData=" + mCalibrationData + "]";
        }
    }

    /**
     * The serial number is used only to label log lines.
     */
    public CPMCPA_Helper2(int serialNumber, Observer observer) {
        super(observer);
        this.log = new Logger("CPMCPA_Helper2:" + serialNumber);
    }

    @Override
    protected void clearListeners() {
        mCrankLengthListeners.clear();
        mManualZeroCalibrationListeners.clear();
    }

    /**
     * If a queue already exists it is kept, not replaced. Manual zero is registered as soon as the
     * device connects, whereas crank length waits for the first parameters message.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        synchronized (state) {
            if (state.queue != null) {
                log.e("onDeviceConnected queue already exists");
            } else {
                log.i("onDeviceConnected creating queue");
                state.queue = new CmdQueue("CPMCPA_Helper2");
                state.queue.start();
            }
            registerCapability(Capability.CapabilityType.ManualZeroCalibration);
        }
    }
    
    /**
     * Once the queue is gone, every send returns false and later PCC callbacks only log. The
     * cached pcc, crank length and results are kept.
     */
    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();

        synchronized (state) {
            if (state.queue != null) {                
                log.i("onDeviceNotConnected cleaning up queue");
                state.queue.stop();
                state.queue = null;
            }
        }
    }

    /**
     * Posting nothing when there are no listeners avoids an empty handler task. Listeners always
     * run on the callback handler thread, never on the PCC thread.
     */
    private void notifySetCrankLengthSupport(final boolean supported) {
        log.v("notifySetCrankLengthSupport", supported);

        if (mCrankLengthListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLength.Listener listener : mCrankLengthListeners) {
                    listener.onSetCrankLengthSupported(supported);
                }
            }
        });
    }

    /**
     * Intentionally a no-op; every device data path in this class comes through the PCC receivers
     * instead.
     */
    @Override
    public void processPacket(Packet packet) {
    }

    /**
     * Plain fields with no volatile; they are meant to be read and written only while holding the
     * state monitor.
     */
    private static class MustLock {

        AntPlusBikePowerPcc pcc = null;

        CmdQueue queue;

        // CrankLengthCapability
        Distance crankLength;
        /**
         * Tri-state: null means unknown, and only a parameters message sets it to true or false.
         */
        Boolean isSetCrankLengthSupported = null;

        // ManualZeroCalibrationCapability
        ManualZeroCalibrationResult manualZeroCalibrationResult;
        
        // Support for requesting crank length upon first crank measurement message
        boolean crankPowerMeasurementReceived = false;
    }

    /**
     * Until this is called, every command's sendReq returns SEND_FAIL_DONE.
     */
    public void setAntPlusBikePowerPcc(AntPlusBikePowerPcc pcc) {
        log.i("setAntPlusBikePowerPcc", pcc);
        synchronized (state) {
            this.state.pcc = pcc;
        }
    }
    
    /**
     * Only the first call does anything. If the length is still unknown, it schedules one
     * sendGetCrankLength 2000 ms later on the callback handler. Later calls, and the first call
     * when the length is already cached, do nothing.
     */
    public void setCrankPowerMeasurementReceived() {
        synchronized (state) {
            if (state.crankPowerMeasurementReceived == false) {                
                if (state.crankLength == null) {
                    log.i(">> HANDLER sendGetCrankLength in setCrankMeasurementReceived");
                    mCallbackHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            log.i("<< HANDLER sendGetCrankLength in setCrankMeasurementReceived");
                            // Runs without holding state; sendGetCrankLength takes the lock itself
                            // and returns false if the device has disconnected in the meantime.
                            sendGetCrankLength();
                        } 
                    }, 2000);
                } else {
                    log.i("setCrankMeasurementReceived crankLength already known");
                }
                
                state.crankPowerMeasurementReceived = true;
            }
        }
    }

    /**
     * Unlike the other two commands, this one completes on the request status alone; no data
     * message is waited for.
     */
    private class SetCrankLengthCmd extends Cmd {

        private final BigDecimal crankLengthBigDec;

        SetCrankLengthCmd(BigDecimal crankLengthBigDec) {
            super(CLIENT_ID, CmdType.SET_CRANK, null, TIMEOUT_MS, 3);
            this.crankLengthBigDec = crankLengthBigDec;
        }

        /**
         * Every caller shown already holds state, so taking it again here is re-entrant and keeps
         * the lock order of state, then the command's own monitor.
         */
        synchronized void onRequestFinished(boolean requestFinishedOk) {
            synchronized (state) {
                CmdQueue queue = state.queue;
                if (queue == null) {
                    log.e("SetCrankLengthCmd onRequestFinished queue null");
                    return;
                }
                
                log.i("SetCrankLengthCmd onRequestFinished");
                queue.onCmdRsp(CLIENT_ID, CmdType.SET_CRANK, requestFinishedOk);
            }
        }

        @Override
        public CmdSendResult sendReq() {

            synchronized (state) {
                if (state.pcc == null) {
                    log.e("SetCrankLengthCmd sendReq pcc null");
                    return CmdSendResult.SEND_FAIL_DONE;
                }

                // Times only the PCC call, for the log.
                final long requestTimeMs = TimePeriod.upTimeMs();
                log.i(">> PCC requestSetCrankParameters in SetCrankLengthCmd sendReq");
                // Always requests a manual crank length, even when the device had been set
                // automatically.
                boolean result = state.pcc.requestSetCrankParameters(CrankLengthSetting.MANUAL_CRANK_LENGTH,
                        crankLengthBigDec, mRequestFinishedReceiver);
                final long requestTimeMs_Res = TimePeriod.upTimeElapsedMs(requestTimeMs);
                log.ie(result, "SetCrankLengthCmd sendReq requestSetCrankParameters", ToString.ok(result),
                        "took", requestTimeMs_Res, "ms");

                return result ? CmdSendResult.SENT_OK : CmdSendResult.SEND_FAIL_DONE;
            }
        }

        /**
         * Reports the cached length as it was before the attempt.
         */
        @Override
        protected void onCmdFail() {
            log.e("<< QUEUE sendSetCrankLength onCmdFail");

            synchronized (state) {
                notifySetCrankLengthResponse(false, state.crankLength);
            }
        }

        /**
         * Caches the value that was sent, without waiting for the device to send a new parameters
         * message, then tells listeners.
         */
        @Override
        protected void onCmdRspOk(Object useless) {
            log.i("<< QUEUE sendSetCrankLength onCmdRspOk");

            synchronized (state) {
                // Update internal state
                state.crankLength = Distance.fromMm(crankLengthBigDec.doubleValue());
                notifySetCrankLengthResponse(true, state.crankLength);
            }
        }

        void notifySetCrankLengthResponse(final boolean success, final Distance crankLength) {
            log.ie(success, "notifySetCrankLengthResponse", crankLength);

            if (mCrankLengthListeners.isEmpty())
                return;

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CrankLength.Listener listener : mCrankLengthListeners) {
                        listener.onSetCrankLengthResponse(success, crankLength);
                    }
                }
            });
        }
    }

    /**
     * Completes only after both halves have arrived, in either order: the request-finished status
     * and the crank parameters message.
     */
    private class GetCrankLengthCmd extends Cmd {

        /**
         * Both are null until their half arrives. Despite its name, crankLength is a flag saying
         * whether a length was received, not a length.
         */
        Boolean response = null;
        Boolean crankLength = null;

        GetCrankLengthCmd() {
            super(CLIENT_ID, CmdType.GET_CRANK, null, TIMEOUT_MS, 1);
        }

        /**
         * Both entry points record their half and then call checkComplete.
         */
        synchronized void onCrankLengthRcvd(boolean crankLengthSet) {
            this.crankLength = crankLengthSet;
            checkComplete();
        }

        /**
         * Example: parameters arrive first, so crankLength=true and response=null, and the method
         * returns waiting. Then SUCCESS arrives, response=true, both are set, and onCmdRsp is
         * called with true.
         */
        synchronized void checkComplete() {
            synchronized (state) {
                CmdQueue queue = state.queue;
                if (queue == null) {
                    log.e("GetCrankLengthCmd checkComplete queue null");
                    return;
                }

                if (response == null || crankLength == null) {
                    if (crankLength == null) {
                        log.i("GetCrankLengthCmd checkComplete waiting on crank length");
                    } else {
                        log.i("GetCrankLengthCmd checkComplete waiting on response");
                    }
                    return;
                }

                log.i("GetCrankLengthCmd checkComplete both response and crank length received");

                // The command succeeds only if the request succeeded, a length was received, and a
                // length is cached.
                boolean zeroOk = response && crankLength && state.crankLength != null;
                queue.onCmdRsp(CLIENT_ID, CmdType.GET_CRANK, zeroOk);
            }
        }

        synchronized void onRequestFinished(boolean requestFinishedOk) {
            response = requestFinishedOk;
            checkComplete();
        }

        @Override
        public CmdSendResult sendReq() {
            final long requestTimeMs = TimePeriod.upTimeMs();

            synchronized (state) {

                if (state.pcc == null) {
                    log.e("GetCrankLengthCmd sendReq no pcc");
                    return CmdSendResult.SEND_FAIL_DONE;
                }

                log.i(">> PCC requestCrankParameters in GetCrankLengthCmd sendReq");
                // The same request registers both receivers, which is why two separate callbacks
                // must both arrive before the command completes.
                boolean result = state.pcc.requestCrankParameters(mRequestFinishedReceiver, mCrankParametersReceiver);
                final long requestTimeMs_Res = TimePeriod.upTimeElapsedMs(requestTimeMs);
                log.ie(result, "GetCrankLengthCmd sendReq requestCrankParameters", ToString.ok(result),
                        "took", requestTimeMs_Res, "ms");

                return result ? CmdSendResult.SENT_OK : CmdSendResult.SEND_FAIL_DONE;
            }
        }

        @Override
        protected void onCmdFail() {
            log.e("<< QUEUE GetCrankLengthCmd onCmdFail");
            // Listeners get null on failure, not the old cached length.
            notifyGetCrankLengthResponse(false, null);
        }

        @Override
        protected void onCmdRspOk(Object useless) {
            log.i("<< QUEUE GetCrankLengthCmd onCmdRspOk");
            synchronized (state) {
                notifyGetCrankLengthResponse(true, state.crankLength);
            }
        }

        void notifyGetCrankLengthResponse(final boolean success, final Distance crankLength) {
            log.ie(success, "notifyGetCrankLengthResponse", ToString.ok(success), crankLength);

            if (mCrankLengthListeners.isEmpty())
                return;

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CrankLength.Listener listener : mCrankLengthListeners) {
                        listener.onGetCrankLengthResponse(success, crankLength);
                    }
                }
            });
        }
    }

    /**
     * Follows the same two-half pattern as GetCrankLengthCmd, with the calibration message as the
     * data half.
     */
    private class ManualZeroCmd extends Cmd {

        Boolean response = null;
        Boolean manualZero = null;

        ManualZeroCmd() {
            super(CLIENT_ID, CmdType.MAN_ZERO, null, TIMEOUT_MS, 1);
        }

        synchronized void onManualZeroRcvd(boolean manualZero) {
            this.manualZero = manualZero;
            checkComplete();
        }

        synchronized void checkComplete() {
            synchronized (state) {
                CmdQueue queue = state.queue;
                if (queue == null) {
                    log.e("ManualZeroCmd checkComplete queue null");
                    return;
                }

                if (response == null || manualZero == null) {
                    if (manualZero == null) {
                        log.i("ManualZeroCmd checkComplete waiting on manual zero result");
                    } else {
                        log.i("ManualZeroCmd checkComplete waiting on response");
                    }
                    return;
                }

                log.i("ManualZeroCmd checkComplete both response and manual zero result received");

                // Success needs a successful request, a successful calibration message, and a
                // stored result. A message with a failing id makes manualZero false, so the
                // command fails.
                boolean zeroOk = response && manualZero && state.manualZeroCalibrationResult != null;
                queue.onCmdRsp(CLIENT_ID, CmdType.MAN_ZERO, zeroOk);
            }
        }

        synchronized void onRequestFinished(boolean requestFinishedOk) {
            response = requestFinishedOk;
            checkComplete();
        }

        @Override
        public CmdSendResult sendReq() {
            final long requestTimeMs = TimePeriod.upTimeMs();

            synchronized (state) {
                if (state.pcc == null) {
                    log.e("ManualZeroCmd sendReq no pcc");
                    return CmdSendResult.SEND_FAIL_DONE;
                }

                log.i(">> PCC requestManualCalibration in ManualZeroCmd sendReq");
                boolean result = state.pcc.requestManualCalibration(mRequestFinishedReceiver,
                        mCalibrationMessageReceiver, mMeasurementOutputDataReceiver);
                final long requestTimeMs_Res = TimePeriod.upTimeElapsedMs(requestTimeMs);
                log.ie(result, "ManualZeroCmd sendReq requestManualCalibration", ToString.ok(result),
                        "took", requestTimeMs_Res, "ms");

                return result ? CmdSendResult.SENT_OK : CmdSendResult.SEND_FAIL_DONE;
            }
        }

        @Override
        protected void onCmdFail() {
            log.e("<< QUEUE ManualZeroCmd onCmdFail");
            // Reads the stored result without holding state. This may be an earlier run's value,
            // or null if no calibration has ever succeeded.
            notifyManualZeroCalibrationResult(false, state.manualZeroCalibrationResult);
        }

        @Override
        protected void onCmdRspOk(Object useless) {
            log.i("<< QUEUE ManualZeroCmd onCmdRspOk");
            synchronized (state) {
                notifyManualZeroCalibrationResult(true, state.manualZeroCalibrationResult);
            }
        }

        /**
         * The result object is captured before posting, so listeners see it even if a later
         * calibration replaces state.manualZeroCalibrationResult.
         */
        void notifyManualZeroCalibrationResult(final boolean success,
                final ManualZeroCalibrationResult manualZeroCalibrationResult) {
            log.ie(success, "notifyManualZeroCalibrationResult", manualZeroCalibrationResult);

            if (mManualZeroCalibrationListeners.isEmpty())
                return;

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ManualZeroCalibration.Listener listener : mManualZeroCalibrationListeners) {
                        listener.onManualZeroCalibrationResult(success, manualZeroCalibrationResult);
                    }
                }
            });
        }
    }
}
