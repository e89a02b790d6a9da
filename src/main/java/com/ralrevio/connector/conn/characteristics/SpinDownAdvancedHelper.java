/*
 * Runs a two-pass spindown calibration over a control-point characteristic and turns the two
 * results into a brake strength factor that is written back to the device. Public calls,
 * control-point response packets arriving in processPacket, and a periodic poller each become an
 * Event. That Event goes to the current BaseState, whose handleEvent sends the next request and
 * picks the next state through gotoState. A run goes through an optional warmup, a brake-off
 * spin-up and spindown, a brake-on spin-up and spindown, and then the factor write. Any failure,
 * timeout or abort reports an ErrorCode to listeners and returns to the ready state. All mutable
 * state sits in one MustLock object that every event path synchronizes on.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Circle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.SpinDownAdvanced;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownBrakeOnPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeStdPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_SpindownResultPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The inherited executeWriteCommand sends request bytes and getObserver supplies capabilities.
 * Responses come back as typed Packet objects through processPacket, which this class overrides.
 */
public class SpinDownAdvancedHelper extends ControlPointHelper implements SpinDownAdvanced {
    
    private final static Logger L = new Logger("SpinDownAdvancedHelper");
    
    /**
     * Timeouts in milliseconds, compared with mPoller's count, which gotoState restarts on
     * entering each in-progress state. The warmup-wait value also bounds the brake-off and
     * brake-on response waits in states 4 and 7. The 360000 spin-up value is used in states 5 and
     * 8, the spindown value in states 6 and 9, and the completed value in the finalizing state.
     */
    private static final int MAX_TIME_WAIT_WARMUP_MS     =  60000;
    private static final int MAX_TIME_WAIT_SPINUP_MS     =  60000;
    private static final int MAX_TIME_SPINUP_MS          = 360000;
    private static final int MAX_TIME_SPINDOWN_MS        = 180000;
    private static final int MAX_TIME_COMPLETED_MS       = 120000;
    
    /**
     * Coefficients of the linear temperature term in the brake factor formula, whose divisor is T
     * * slope + offset, with T the brake-on result temperature. At T = 25 that is 25 * -0.0006676
     * + 0.0819 = 0.06521.
     */
    private static final double EXPECTED_BRAKE_STRENGTH_OFFSET = 0.0819;
    private static final double EXPECTED_BRAKE_STRENGHT_SLOPE = -0.0006676;
    
    /**
     * Brake level for the second pass, sent in the brake-on spindown request as the float fraction
     * 0.30 (30.0 / 100.0).
     */
    private static final double BRAKE_ON_SPINDOWN_BRAKE_PERCENT = 30.0;
    
    /**
     * Wheel with a 2.096 m circumference, used by getCurrentBikeSpeed to turn the reported angular
     * wheel speed into a linear speed.
     */
    private static final Circle WHEEL = Circle.fromCircumference(Distance.fromMeters(2.096));
    
    /**
     * Copy-on-write set: each notification loop iterates over a snapshot. A listener that adds or
     * removes listeners during a callback therefore causes no ConcurrentModificationException, and
     * adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();
    
    /**
     * Single monitor for all shared state. Every call to a state's handleEvent is made inside
     * synchronized (ML), so transitions triggered by API calls, packet callbacks and polls never
     * interleave.
     */
    private final MustLock ML = new MustLock();

    public SpinDownAdvancedHelper(Observer observer, BTLECharacteristic.Type type) {
        super(observer, type);
    }
    
    /**
     * Asks the device to enter warmup through the standard-mode packet with argument 2. The
     * returned flag comes from executeWriteCommand's result; the device's own answer arrives later
     * as a CPMCPWR_SetModeStdPacket in processPacket.
     */
    private boolean sendStartWarmupReq() {
        L.i("sendStartWarmupReq");
        byte[] bytes = CPMCPWR_SetModeStdPacket.encodeReq(2);
        return executeWriteCommand(bytes, Packet.Type.CPMCPWR_SetModeStdPacket).success();
    }
    
    /**
     * Starts the brake-off pass. Its response is mapped to start_spindown_rsp_ok or
     * start_spindown_rsp_failed in processPacket.
     */
    private boolean sendStartBrakeOffReq() {
        L.i("sendStartBreakOffReq");
        byte bytes = CPMCPWR_InitSpindownPacket.encodeRequest();
        return executeWriteCommand(bytes, Packet.Type.CPMCPWR_InitSpindownPacket).success();
    }
    
    /**
     * Starts the brake-on pass with the brake at 30 percent. Its response feeds the same two
     * events as the brake-off response, so it is the current state (4 or 7) that decides which
     * pass a response advances.
     */
    private boolean sendStartBrakeOnReq() {
        L.i("sendStartBrakeOnReq");
        byte[] bytes = CPMCPWR_InitSpindownBrakeOnPacket.encodeRequest((float) (BRAKE_ON_SPINDOWN_BRAKE_PERCENT / 100.0));
        return executeWriteCommand(bytes, Packet.Type.CPMCPWR_InitSpindownBrakeOnPacket).success();
    }
    
    /**
     * Writes the computed factor; State_10_Finalizing then waits for the matching response packet.
     */
    private boolean sendSetBrakeFactor(double brakeFactor) {
        L.i("sendSetBrakeFactor");
        byte[] bytes = CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(brakeFactor);
        return executeWriteCommand(bytes, Packet.Type.CPMCPWR_SetBrakeStrengthFactorPacket).success();
    }
    
    //
    // SpinDownAdvanced
    //

    @Override
    public void addListener(Listener listener) {
        // A listener stays registered until it is removed here or until clearListeners empties the
        // set.
        mListeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public SpinDownResult getLastBrakeOffSpinDownResult() {
        // The most recent accepted brake-off result. It outlives returns to ready, unlike
        // currentBrakeOffResult, and stays null until a first brake-off pass is accepted.
        synchronized (ML) {
            return ML.lastBrakeOffResult;
        }
    }

    @Override
    public SpinDownResult getLastBrakeOnSpinDownResult() {
        // The most recent accepted brake-on result, kept across runs and null until a first
        // brake-on pass is accepted.
        L.i("getLastSpinDownResult_BrakeOn");
        synchronized (ML) {
            return ML.lastBrakeOnResult;
        }
    }
    
    @Override
    public boolean isSpindownInProgress() {
        // False only in State_1_Ready; every other state inherits true from BaseState.
        L.i("isSpindownInProgress");
        synchronized (ML) {
            return ML.state.isSpindownInProgress();
        }
    }
    
    @Override
    public boolean abortSpindown() {
        // Ready logs abort as unexpected and returns false. Every other state reports ABORTED to
        // listeners and goes back to ready through handleFailureGoToReady, which also returns
        // false.
        L.i("abortSpindown");
        synchronized (ML) {
            return ML.state.handleEvent(Event.abort);
        }
    }

    @Override
    public State getSpindownState() {
        synchronized (ML) {
            return ML.state.getSpinDownState();
        }
    }

    @Override
    public double getLastBrakeFactor() {
        // Factor from the last completed brake-on pass, 0.0 before any. It is stored before the
        // device confirms the write.
        synchronized (ML) {
            return ML.lastBrakeFactor;
        }
    }

    @Override
    public TimePeriod getWarmupTimeRemaining() {
        // Null in every state except State_3_WarmingUp, which counts down from the warmup
        // duration.
        synchronized (ML) {
            return ML.state.getWarmupTimeRemaining();
        }
    }

    @Override
    public Speed getCurrentBikeSpeed() {
        // Reads the wheel revolution capability afresh on each call. Returns null when the
        // capability is absent or has no data yet; onPoll turns that null into zero speed.
        final Capability capability = getObserver().getCurrentCapability(Capability.CapabilityType.WheelRevs);
        if (capability != null) {
            final WheelRevs.Data wheelRevsData = ((WheelRevs) capability).getWheelRevsData();
            if (wheelRevsData != null) {
                final Speed speedInMps = Speed.fromAngularSpeed(wheelRevsData.getWheelSpeed(), WHEEL);
                return speedInMps;
            }
        }
        
        return null;
    }

    @Override
    public boolean resetBreakStrengthToDefault() {
        // Only the ready state acts on this: it writes a factor of 1 directly and returns whether
        // that write succeeded. During a run the event is logged as unexpected and false is
        // returned. The device's answer then reaches ready as a set_brake_strength_factor_result
        // event, which is logged as unexpected.
        synchronized (ML) {
            return ML.state.handleEvent(Event.reset_brake_strength);
        }
    }
    
    @Override
    public boolean startSpindown(boolean includeWarmup) {
        L.i("startSpindown includeWarmup=" + includeWarmup);
        synchronized (ML) {
            // Only the ready state accepts start. The flag travels boxed in args[0] and chooses
            // whether the run begins with the warmup request or directly with the brake-off
            // request.
            return ML.state.handleEvent(Event.start, includeWarmup);
        }
    }
    
    //
    // ControlPointHelper
    //

    @Override
    public void processPacket(Packet packet) {
        // Maps each control-point response to an event for the current state, which decides what
        // the event means. For example, start_spindown_rsp_ok moves state 4 to brake-off spin-up
        // but moves state 7 to brake-on spin-up. Packet types not listed fall into default and are
        // ignored.
        switch (packet.getType()) {
            
            case CPMCPWR_SetModeStdPacket:
                CPMCPWR_SetModeStdPacket setModeStdPacket = (CPMCPWR_SetModeStdPacket) packet;
                synchronized (ML) {
                    if (setModeStdPacket.success()) {
                        ML.state.handleEvent(Event.start_warmup_mode_set);
                    }
                    else {
                        ML.state.handleEvent(Event.start_warmup_mode_failed);
                    }
                }
                break;
            
            case CPMCPWR_InitSpindownBrakeOnPacket:
                CPMCPWR_InitSpindownBrakeOnPacket initSpindownBrakeOnPacket = (CPMCPWR_InitSpindownBrakeOnPacket) packet;
                synchronized (ML) {
                    if (initSpindownBrakeOnPacket.success()) {
                        ML.state.handleEvent(Event.start_spindown_rsp_ok);
                    }
                    else {
                        ML.state.handleEvent(Event.start_spindown_rsp_failed);
                    }
                }
                break;
            
            case CPMCPWR_InitSpindownPacket:
                CPMCPWR_InitSpindownPacket initSpindownPacket = (CPMCPWR_InitSpindownPacket) packet;
                synchronized (ML) {
                    if (initSpindownPacket.success()) {
                        ML.state.handleEvent(Event.start_spindown_rsp_ok);
                    }
                    else {
                        ML.state.handleEvent(Event.start_spindown_rsp_failed);
                    }
                }
                break;
                
            case CPMCPW_SpindownResultPacket:
                CPMCPW_SpindownResultPacket spindownResultPacket = (CPMCPW_SpindownResultPacket) packet;
                synchronized (ML) {
                    // Serial number and firmware revision are attached to each result when the
                    // device info capability is present; otherwise both stay null.
                    final DeviceInfo deviceInfo = (DeviceInfo) getObserver().getCurrentCapability(Capability.CapabilityType.DeviceInfo);
                    final String serial, fwVersion;
                    if (deviceInfo != null) {
                        serial = deviceInfo.getDeviceInfo(DeviceInfo.Type.SERIAL_NUMBER);
                        fwVersion = deviceInfo.getDeviceInfo(DeviceInfo.Type.FIRMWARE_REVISION);
                    }
                    else {
                        serial = fwVersion = null;
                    }
                    // The packet's offset, temperature and time are copied into an immutable
                    // result. A spindown state either rejects it (time and temperature both zero)
                    // or stores it.
                    final SpinDownAdvancedResultImplem result = new SpinDownAdvancedResultImplem(
                            spindownResultPacket.getResultOffset(), 
                            spindownResultPacket.getResultTemp(), 
                            spindownResultPacket.getResultTime(), 
                            fwVersion, serial);
                    // The result travels as args[0]; only states 6 and 9 consume it, and every
                    // other state logs it as unexpected.
                    ML.state.handleEvent(Event.spindown_result, result);
                }
                break;
                
            case CPMCPWR_SetBrakeStrengthFactorPacket:
                CPMCPWR_SetBrakeStrengthFactorPacket setBrakeStrengthSuccessPacket = (CPMCPWR_SetBrakeStrengthFactorPacket) packet;
                synchronized (ML) {
                    if (setBrakeStrengthSuccessPacket.success()) {
                        ML.state.handleEvent(Event.set_brake_strength_factor_result_ok);
                    }
                    else {
                        ML.state.handleEvent(Event.set_brake_strength_factor_result_failed);
                    }
                }
                break;
                
            default:
                break;
        }
    }

    @Override
    protected void onDeviceConnected() {
        // Calls the base class first, then registers the SpinDownAdvanced capability for one
        // product type only. For every other product the capability is not registered and the fact
        // is logged.
        super.onDeviceConnected();
        final ProductType productType = getObserver().getProductType();
        if (productType == ProductType.WAHOO_KICKR_SNAP) {
            registerCapability(Capability.CapabilityType.SpinDownAdvanced);
        }
        else {
            L.i("onDeviceConnected", productType, "does not support SpinDownAdvanced");
        }
    }
    
    @Override
    protected void clearListeners() {
        L.i("clearListeners");
        // Empties the set without touching the state machine, so a running spindown keeps going
        // with nobody to notify.
        mListeners.clear();
    }
    
    /**
     * Drives every timeout and speed check. gotoState restarts it on each in-progress state and
     * stops it on returning to ready.
     */
    private final Poller mPoller = new Poller(1000, SpinDownAdvancedHelper.class.getSimpleName()) {
        @Override
        protected void onPoll() {
            synchronized (ML) {
                Speed speed = getCurrentBikeSpeed();
                
                // An unknown speed is treated as 0.
                if (speed == null) {
                    L.w("onPoll KICKR speed unknown");
                    speed = Speed.ZERO;
                }
                
                // Poll arguments: args[0] is the boxed millisecond count since the last restart,
                // and args[1] is the speed.
                ML.state.handleEvent(Event.poll, mPoller.getPollCountMs(), speed);
            }
        }
    };
    
    /**
     * Holder of all mutable state. Its fields have no synchronization of their own and are read
     * and written only inside synchronized (ML) blocks.
     */
    private class MustLock {
        BaseState state = new State_1_Ready();
        /**
         * The last* results survive across runs and feed the public getters. The current* results
         * belong to the run in progress, are read by the factor calculation, and are cleared
         * whenever gotoState enters ready.
         */
        SpinDownAdvancedResultImplem lastBrakeOffResult, lastBrakeOnResult;
        SpinDownAdvancedResultImplem currentBrakeOnResult, currentBrakeOffResult;
        double lastBrakeFactor = 0.0;
    }

    /**
     * Idle state and the destination of every failure; only start and reset_brake_strength do any
     * work here.
     */
    private class State_1_Ready extends BaseState {
        @Override
        public boolean isSpindownInProgress() {
            return false;
        }
        @Override public State getSpinDownState() {
            return State.READY;
        }
        @Override boolean handleEvent(Event event, Object... args) {
            L.d("handleEvent", event);
            switch (event) {
                case start:
                    // The cast and unboxing rely on startSpindown always supplying a Boolean in
                    // args[0].
                    boolean includeWarmup = (Boolean) args[0];
                    L.i("handleEvent", event, "includeWarmup=" + includeWarmup);
                    
                    if (includeWarmup) {
                        if (sendStartWarmupReq()) {
                            L.i("handleEvent", event, "sendStartWarmupReq OK");
                            // Either path leaves ready through gotoState, which starts the poller
                            // and notifies WARMING_UP or BRAKE_OFF_SPINUP.
                            return gotoState(new State_2_WaitStartWarmUp());
                        }
                        else {
                            L.i("handleEvent", event, "sendStartWarmupReq FAILED");
                        
                            return handleFailureGoToReady(ErrorCode.START_WARMUP_REQUEST_FAILED);
                        }
                    }
                    else {
                        if (sendStartBrakeOffReq()) {
                            L.i("handleEvent", event, "sendStartBrakeOffReq OK");
                            return gotoState(new State_4_WaitStartBrakeOffRsp());
                        }
                        else {
                            L.e("handleEvent", event, "sendStartBrakeOffReq FAILED");
                        
                            return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_REQUEST_FAILED);
                        }
                    }
                    
                // Writes a factor of 1 without changing state and returns before reaching the
                // fall-through group below.
                case reset_brake_strength:
                    byte[] bytes = CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(1);
                    return executeWriteCommand(bytes, Packet.Type.CPMCPWR_SetBrakeStrengthFactorPacket).success();
                
                // These cases fall through to the shared log-and-break with abort and poll, so the
                // method returns false for each of them.
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                    
                case abort:
                case poll:
                    L.e("handleEvent", event, "unexpected");
                    break;
            }
            
            return false;
        }
        @Override public String toString() { return "READY"; }
    }
    
    /**
     * Waits for the device to confirm warmup mode after sendStartWarmupReq. Its public state is
     * already WARMING_UP, so moving on to State_3 fires no state-change notification.
     */
    private class State_2_WaitStartWarmUp extends BaseState {
        @Override SpinDownAdvanced.State getSpinDownState() {
            return State.WARMING_UP;
        }
        @Override boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case start:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                    
                case reset_brake_strength:
                    L.e("handleEvent", event, "unexpected");
                    return false;
                    
                case start_warmup_mode_set:
                    L.i("handleEvent", event);
                    return gotoState(new State_3_WarmingUp());
                    
                case start_warmup_mode_failed:
                    return handleFailureGoToReady(ErrorCode.START_WARMUP_RSP_FAILED);
                    
                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                // Times out with START_WARMUP_RSP_TIMEOUT once the count exceeds 60000 ms.
                // Otherwise it logs a heartbeat when the count is an exact multiple of 5000.
                case poll:
                    synchronized (ML) {
                        long pollTimeMs = (Long) args[0];
                        if (pollTimeMs > MAX_TIME_WAIT_WARMUP_MS) {
                            L.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.START_WARMUP_RSP_TIMEOUT);
                        }
                        else if (pollTimeMs % 5000 == 0) {
                            L.d("handleEvent", event, "still waiting");
                        }
                    }
                    break;
            }
            
            // Handled events, including polls that change nothing, report true. Failures return
            // false through handleFailureGoToReady, and transitions return gotoState's true.
            return true;
        }
        @Override public String toString() { return "WAIT_START_WARM_UP"; }
    }
    
    /**
     * Lets the device warm up for WARM_UP_DURATION, timed only by the local poll count; no packet
     * ends this state.
     */
    private class State_3_WarmingUp extends BaseState {
        @Override SpinDownAdvanced.State getSpinDownState() {
            return State.WARMING_UP;
        }
        /**
         * Remaining time is the warmup duration minus the whole seconds polled since entering this
         * state, clamped at zero. For example, with a 600 s duration and 125 s polled it returns
         * 475 s, and with 700 s polled it returns 0.
         */
        @Override TimePeriod getWarmupTimeRemaining() {
            long pollTimeSec = mPoller.getPollCountSec();
            double diff = (SpinDownAdvanced.WARM_UP_DURATION.asSeconds() - pollTimeSec);
            return TimePeriod.fromSeconds(Math.max((long) diff, 0));
        }
        @Override boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                    
                case reset_brake_strength:
                    L.e("handleEvent", event, "unexpected");
                    return false;
                    
                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);
                    
                case poll:
                    long pollCountMs = (Long) args[0];
                    // The >= comparison moves on at the first poll that reaches the duration.
                    // Reaching the duration is the normal exit, and this state has no separate
                    // timeout.
                    if (pollCountMs >= SpinDownAdvanced.WARM_UP_DURATION.asMs()) {
                        
                        L.e("handleEvent", event, "State_3_WarmingUp, warmup complete, poll time: " + pollCountMs);
                        
                        // Sends the same brake-off request the no-warmup start path uses, so both
                        // paths meet in State_4.
                        if (sendStartBrakeOffReq()) {
                            L.i("handleEvent", event, "sendStartBreakOffReq OK");
                            return gotoState(new State_4_WaitStartBrakeOffRsp());
                        }
                        else {
                            L.e("handleEvent", event, "sendStartBreakOffReq FAILED");
                            return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_REQUEST_FAILED);
                        }
                    }
                    
                    if (pollCountMs % 5000 == 0) {
                        L.d("handleEvent", event, "still waiting");
                    }
                    break;
            }

            return true;
        }
        
        @Override public String toString() { return "WARMING_UP"; }
    }
    
    /**
     * Waits for the device to accept the brake-off spindown start. A rejection, an abort, or more
     * than MAX_TIME_WAIT_WARMUP_MS of polling ends the run.
     */
    private class State_4_WaitStartBrakeOffRsp extends BaseState {
        @Override public State getSpinDownState() {
            return State.BRAKE_OFF_SPINUP;
        }
        @Override boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                    
                case reset_brake_strength:
                    L.e("handleEvent", event, "unexpected");
                    return false;
                    
                case start_spindown_rsp_ok:
                    return gotoState(new State_5_BrakeOffSpinUp());
                    
                case start_spindown_rsp_failed:
                    return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_RSP_FAILED);
                    
                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll:
                    synchronized (ML) {
                        long pollCountMs = (Long) args[0];
                        if (pollCountMs > MAX_TIME_WAIT_WARMUP_MS) {
                            L.e("handleEvent", event, "State_4_WaitStartBrakeOffRsp timeout, poll time: " + pollCountMs);
                            return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_RSP_TIMEOUT);
                        }
                        else if (pollCountMs % 5000 == 0) {
                            L.d("handleEvent", event, "still waiting");
                        }
                    }
                    break;
            }

            return true;
        }
        @Override public String toString() { return "WAIT_START_BRAKE_OFF_RESPONSE"; }
    }
    
    /**
     * Brake-off spin-up: each poll compares the current speed with SPINUP_TARGET_SPEED until the
     * target is reached or MAX_TIME_SPINUP_MS passes.
     */
    private class State_5_BrakeOffSpinUp extends BaseState {
        @Override public State getSpinDownState() {
            return State.BRAKE_OFF_SPINUP;
        }
        @Override boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                    
                case reset_brake_strength:
                    L.e("handleEvent", event, "unexpected");
                    return false;
                    
                case on_speed:
                    return gotoState(new State_6_BrakeOffSpinDown());
                    
                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);
                    
                case poll:
                    synchronized (ML) {
                        long pollCountMs = (Long) args[0];
                        // The timeout is checked before the speed, so if both conditions hold on
                        // the same poll the run fails.
                        if (pollCountMs > MAX_TIME_SPINUP_MS) {
                            L.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.BRAKE_OFF_SPINUP_TIMEOUT);
                        }
                        
                        // onPoll substitutes Speed.ZERO for an unknown reading, so polls arriving
                        // from mPoller carry a non-null speed.
                        Speed speed = (Speed) args[1];
                        if (speed == null) {
                            return handleFailureGoToReady(ErrorCode.KICKR_NOT_PROVIDING_DATA);
                        }
                        
                        if (speed.asMps() >= SpinDownAdvanced.SPINUP_TARGET_SPEED.asMps()) {
                            // Raises on_speed on the current state, which is this one. The nested
                            // call moves to State_6_BrakeOffSpinDown before this poll returns
                            // true; the reentrant monitor lets the nested synchronized blocks
                            // proceed.
                            ML.state.handleEvent(Event.on_speed);
                        }
                        else if (pollCountMs % 5000 == 0) {
                            L.d("handleEvent", event, "still waiting");
                        }
                    }
                    break;
            }
            
            return true;
        }
        @Override public String toString() { return "BRAKE_OFF_SPIN_UP"; }
    }
    
    /**
     * Waits for the brake-off spindown result packet, or fails after MAX_TIME_SPINDOWN_MS of
     * polling.
     */
    private class State_6_BrakeOffSpinDown extends BaseState {
        @Override public State getSpinDownState() {
            return State.BRAKE_OFF_SPINDOWN;
        }
        @Override boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                    
                case reset_brake_strength:
                    L.e("handleEvent", event, "unexpected");
                    return false;
                    
                case spindown_result:
                    SpinDownAdvancedResultImplem res = (SpinDownAdvancedResultImplem) args[0];
                    // A result whose time and temperature are both exactly zero ends the run as
                    // CONTINUED_SPEEDUP_DURING_SPINDOWN. Any other combination is accepted,
                    // including a zero time with a nonzero temperature.
                    if ((res.getResultTime() == 0) && (res.getResultTemp() == 0)) {
                        return handleFailureGoToReady(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                    }
                    else {
                        synchronized (ML) {
                            // Stored as current, for the factor calculation after the second pass,
                            // and as last, for getLastBrakeOffSpinDownResult.
                            ML.currentBrakeOffResult = ML.lastBrakeOffResult = res;
                        }
                        // Listeners receive the brake-off result before the brake-on request is
                        // sent, so they get it even if that request fails.
                        notifyBrakeOffSpindownResult(res);
                        
                        if (sendStartBrakeOnReq()) {
                            L.i("handleEvent", event, "sendStartBrakeOffReq OK");
                            return gotoState(new State_7_WaitStartBrakeOnRsp());
                        }
                        else {
                            L.e("handleEvent", event, "sendStartBrakeOffReq FAILED");
                            return handleFailureGoToReady(ErrorCode.START_BRAKE_ON_REQUEST_FAILED);
                        }
                    }
                    
                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll:
                    synchronized (ML) {
                        long pollCountMs = (Long) args[0];
                        
                        if (pollCountMs > MAX_TIME_SPINDOWN_MS) {
                            L.e("handleEvent", event, "State_6_BrakeOffSpinDown timeout, poll time: " + pollCountMs);
                            return handleFailureGoToReady(ErrorCode.BRAKE_OFF_SPINDOWN_TIMEOUT);
                        }
                        else if (pollCountMs % 5000 == 0) {
                            L.d("handleEvent", event, "still waiting");
                        }
                    }
                    break;
            }

            return true;
        }
        @Override public String toString() { return "BRAKE_OFF_SPIN_DOWN"; }
    }
    
    /**
     * Waits for the device to accept the brake-on spindown start, bounded by the same
     * MAX_TIME_WAIT_WARMUP_MS as the other response waits.
     */
    private class State_7_WaitStartBrakeOnRsp extends BaseState {
        @Override public State getSpinDownState() {
            return State.BRAKE_ON_SPINUP;
        }
        @Override boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                    
                case reset_brake_strength:
                    L.e("handleEvent", event, "unexpected");
                    return false;
                    
                case start_spindown_rsp_ok:
                    return gotoState(new State_8_BrakeOnSpinUp());
                    
                case start_spindown_rsp_failed:
                    return handleFailureGoToReady(ErrorCode.START_BRAKE_ON_RSP_FAILED);
                    
                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll:
                    synchronized (ML) {
                        long pollCountMs = (Long) args[0];
                        if (pollCountMs > MAX_TIME_WAIT_WARMUP_MS) {
                            L.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.START_BRAKE_ON_RSP_TIMEOUT);
                        }
                        else if (pollCountMs % 5000 == 0) {
                            L.d("handleEvent", event, "still waiting");
                        }
                    }
                    break;
            }

            return true;
        }
        @Override public String toString() { return "WAIT_START_BRAKE_ON_RESPONSE"; }
    }
    
    /**
     * Second spin-up, identical to State_5 except for its timeout code and its successor state.
     */
    private class State_8_BrakeOnSpinUp extends BaseState {
        @Override public State getSpinDownState() {
            return State.BRAKE_ON_SPINUP;
        }
        @Override boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                    
                case reset_brake_strength:
                    L.e("handleEvent", event, "unexpected");
                    return false;
                    
                case on_speed:
                    return gotoState(new State_9_BrakeOnSpinDown());
                    
                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);
                    
                case poll:
                    synchronized (ML) {
                        long pollCountMs = (Long) args[0];
                        if (pollCountMs > MAX_TIME_SPINUP_MS) {
                            L.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.BRAKE_ON_SPINUP_TIMEOUT);
                        }
                        
                        Speed speed = (Speed) args[1];
                        if (speed == null) {
                            return handleFailureGoToReady(ErrorCode.KICKR_NOT_PROVIDING_DATA);
                        }
                        
                        if (speed.asMps() >= SpinDownAdvanced.SPINUP_TARGET_SPEED.asMps()) {
                            // Nested on_speed as in State_5; it moves to State_9_BrakeOnSpinDown
                            // before this poll returns.
                            ML.state.handleEvent(Event.on_speed);
                        }
                        else if (pollCountMs % 5000 == 0) {
                            L.d("handleEvent", event, "still waiting");
                        }
                    }
                    break;
            }
            
            return true;
        }
        @Override public String toString() { return "BRAKE_ON_SPIN_UP"; }
    }
    
    /**
     * On the brake-on result, combines both passes into the brake strength factor, writes it, and
     * hands over to finalizing.
     */
    private class State_9_BrakeOnSpinDown extends BaseState {
        @Override public State getSpinDownState() {
            return State.BRAKE_ON_SPINDOWN;
        }
        @Override boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                    
                case reset_brake_strength:
                    L.e("handleEvent", event, "unexpected");
                    return false;
                    
                case spindown_result:
                    synchronized (ML) {
                        SpinDownAdvancedResultImplem brakeOnResult = (SpinDownAdvancedResultImplem) args[0];
                        // A null result skips storing and notifying. Because currentBrakeOnResult
                        // is set only here and cleared on every return to ready, the check below
                        // then ends the run as ABORTED.
                        if (brakeOnResult != null) {
                            if ((brakeOnResult.getResultTime() == 0) && (brakeOnResult.getResultTemp() == 0)) {
                                return handleFailureGoToReady(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                            }
                            else {
                                ML.lastBrakeOnResult = brakeOnResult;
                                ML.currentBrakeOnResult = brakeOnResult;
                                
                                notifyBrakeOnSpindownResult(brakeOnResult);
                            }
                        }

                        // Both passes must come from this run: currentBrakeOffResult is set in
                        // State_6, and both fields are cleared on entering ready.
                        if (ML.currentBrakeOffResult == null || ML.currentBrakeOnResult == null) {
                            L.e("handleEvent", event, "");
                            return handleFailureGoToReady(ErrorCode.ABORTED);
                        }
                        
                        // q is the difference of the inverse spindown times (brake-on minus
                        // brake-off) divided by T * slope + offset; each division is done in float
                        // and widened to double. Example: times of 10 and 20 give m = 0.1 - 0.05 =
                        // 0.05, and at T = 25 the divisor is 0.06521, so q is about 0.767.
                        final double s_brake_on_inv = 1.0f / ML.currentBrakeOnResult.getResultTime();
                        final double s_brake_off_inv = 1.0f / ML.currentBrakeOffResult.getResultTime();
                        
                        final double m = s_brake_on_inv - s_brake_off_inv;
                        
                        // The temperature comes from the brake-on result only.
                        final double T = ML.currentBrakeOnResult.getResultTemp();
                        
                        final double q = m / (T * EXPECTED_BRAKE_STRENGHT_SLOPE + EXPECTED_BRAKE_STRENGTH_OFFSET);
                        
                        // Stored and announced before the device confirms the write. The write's
                        // return value does not affect the transition; State_10 relies on the
                        // response packet or its own timeout.
                        ML.lastBrakeFactor = q;
                        
                        sendSetBrakeFactor(q);
                        
                        notifyDeterminedBrakeFactor(q);
                        
                        return gotoState(new State_10_Finalizing());
                    }
                    
                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll:
                    synchronized (ML) {
                        long pollCountMs = (Long) args[0];
                        
                        if (pollCountMs > MAX_TIME_SPINDOWN_MS) {
                            L.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.BRAKE_ON_SPINDOWN_TIMEOUT);
                        }
                        else if (pollCountMs % 5000 == 0) {
                            L.d("handleEvent", event, "still waiting");
                        }
                    }
                    break;
            }

            return true;
        }
        @Override public String toString() { return "BRAKE_ON_SPIN_DOWN"; }
    }
    
    /**
     * Waits for the device to confirm the factor write. Confirmation returns to ready with no
     * failure report; a rejection, or polling beyond MAX_TIME_COMPLETED_MS, reports an error.
     */
    private class State_10_Finalizing extends BaseState {
        @Override public State getSpinDownState() {
            return State.FINALIZING;
        }
        @Override boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                    
                case reset_brake_strength:
                    L.e("handleEvent", event, "unexpected");
                    return false;
                    
                case set_brake_strength_factor_result_ok:
                    // Ready is not in progress, so gotoState stops the poller and clears the
                    // current results, ending the run with lastBrakeFactor kept.
                    return gotoState(new State_1_Ready());
                    
                case set_brake_strength_factor_result_failed:
                    return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_RSP_FAILED);
                    
                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll:
                    synchronized (ML) {
                        long pollCountMs = (Long) args[0];
                        
                        if (pollCountMs > MAX_TIME_COMPLETED_MS) {
                            L.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_RSP_TIMEOUT);
                        }
                        else if (pollCountMs % 5000 == 0) {
                            L.d("handleEvent", event, "still waiting");
                        }
                    }
                    break;
            }

            return true;
        }
        @Override public String toString() { return "FINALIZING"; }
    }

    /**
     * Inputs to the state machine. start, reset_brake_strength and abort come from public calls;
     * the ok/failed and spindown_result events come from processPacket; poll comes from mPoller;
     * on_speed is raised by the spin-up states themselves.
     */
    private enum Event {
        start, 
        reset_brake_strength, 
        start_warmup_mode_set, 
        start_warmup_mode_failed, 
        start_spindown_rsp_ok, 
        start_spindown_rsp_failed, 
        on_speed, 
        spindown_result, 
        set_brake_strength_factor_result_ok, 
        set_brake_strength_factor_result_failed, 
        abort, 
        poll;
    }

    /**
     * Each state must answer every Event. The arguments per event are: start, a Boolean; poll, a
     * Long in milliseconds and a Speed; spindown_result, the result object; the rest take none.
     */
    private abstract class BaseState {
        
        abstract boolean handleEvent(Event event, Object... args);
        
        abstract SpinDownAdvanced.State getSpinDownState();
        
        TimePeriod getWarmupTimeRemaining() { return null; }
        
        /**
         * Only State_1_Ready overrides this. gotoState uses the value to choose between restarting
         * and stopping the poller.
         */
        boolean isSpindownInProgress() { return true; }
        
        @Override public abstract String toString();
        
        /**
         * Listeners hear the error before the move to ready, so during onSpindownFailed the
         * failing state is still current. The move then stops the poller and clears the current
         * results. Always returns false, so callers can return its value as the event outcome.
         */
        boolean handleFailureGoToReady(SpinDownAdvanced.ErrorCode errorCode) {
            L.e("handleFailureGoToReady", errorCode);
            for (Listener listener : mListeners) {
                listener.onSpindownFailed(errorCode);
            }
            gotoState(new State_1_Ready());
            return false;
        }
    }
    
    /**
     * Notification is skipped when the public state value stays the same, e.g. State_4 to State_5
     * (both BRAKE_OFF_SPINUP), but the poller is restarted even then. Callers reach this from
     * handleEvent while holding ML, so listeners still run under the monitor. Returns true so a
     * state can return it directly.
     */
    private boolean gotoState(BaseState state) {
        boolean stateChanged;
        synchronized (ML) {
            stateChanged = ML.state.getSpinDownState() != state.getSpinDownState();
            L.i("gotoState from", ML.state, "to", state);
            L.setPrefix(state.toString());
            ML.state = state;
            if (state.isSpindownInProgress()) {
                // Restarting resets the count that each per-state timeout and the warmup countdown
                // are measured against.
                mPoller.restart();
            }
            else {
                mPoller.stop();
                // Clearing here means a later run cannot combine its brake-on result with a
                // brake-off result left from an earlier run.
                ML.currentBrakeOffResult = ML.currentBrakeOnResult = null;
            }
        }
        if (stateChanged) notifySpinDownStateChanged(state.getSpinDownState());
        return true;
    }
    
    /**
     * Listeners are called on whichever thread raised the event while it holds ML; nothing here
     * catches an exception a listener throws.
     */
    private void notifySpinDownStateChanged(State state) {
        L.i("notifySpinDownStateChanged", state);
        for (Listener listener : mListeners) {
            listener.onSpinDownStateChanged(state);
        }
    }
    
    private void notifyBrakeOffSpindownResult(SpinDownResult res) {
        L.i("sendBrakeOffSpindownResult", res);
        for (Listener listener : mListeners) {
            listener.onBrakeOffSpindownComplete(res);
        }
    }
    
    private void notifyBrakeOnSpindownResult(SpinDownResult res) {
        L.i("sendBrakeOnSpindownResult", res);
        for (Listener listener : mListeners) {
            listener.onBrakeOnSpindownComplete(res);
        }
    }
    
    private void notifyDeterminedBrakeFactor(double factor) {
        L.i("sendDeterminedBrakeFactor", factor);
        for (Listener listener : mListeners) {
            listener.onBrakeFactorCalculated(factor);
        }
    }
    
    /**
     * Immutable value holding a spindown result packet's fields plus device info; version and
     * serial are null when no device info capability was present.
     */
    private static class SpinDownAdvancedResultImplem implements SpinDownAdvanced.SpinDownResult {

        final int offset;
        final float temp, time;
        final String version, serial;
        
        private SpinDownAdvancedResultImplem(int offset, float temp, float time,
                String version, String serial) {
            this.offset = offset;
            this.temp = temp;
            this.time = time;
            this.version = version;
            this.serial = serial;
        }

        @Override
        public int getResultOffset() {
            return offset;
        }

        @Override
        public float getResultTemp() {
            return temp;
        }

        @Override
        public float getResultTime() {
            return time;
        }

        @Override
        public String getFirmwareVersion() {
            return version;
        }

        @Override
        public String getSerialNumber() {
            return serial;
        }

        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + offset + ", temp=" + temp
                    + ", time=" + time + ", version=" + version + ", serial=" + serial + "]";
        }
    }
    
}
