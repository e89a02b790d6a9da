/*
 * Connects an ANT+ muscle oxygen sensor: the custom PCC delivers data pages and acknowledged-send
 * results to the Parent callback field, and each measurement page becomes a MuscleOxygenPacket
 * passed to processPacket. Commands to the sensor go through a queue that keeps one command in
 * flight: sendCommand enqueues, processCommand moves the head into processingCommandRequest,
 * sendProcessingCommandRequest sends it as acknowledged data, and the acknowledgement result then
 * advances, retries, pauses or clears the queue. All queue and session fields live in MustLock and
 * are read or written only while synchronized on that object. The constructor builds the helpers
 * and the PCC, init registers the helpers, and requestAccess starts the PCC and reports an access
 * result.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.ANTPlusMuscleOxygenSessionStateControlHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.HemoglobinConcentrationHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.SaturatedHemoglobinHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPcc.CommandRequestResult;
import com.ralrevio.connector.conn.profiles.ANTCustomPccMuscleOxygen;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenCommandsPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenCommandsPage.CommandId;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenMeasurementDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenMeasurementDataPage.Notification;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenMeasurementDataPage.ReadingState;

import java.util.LinkedList;
import java.util.List;

public class ANTDeviceMuscleOxygen extends ANTDeviceCustom {

    private final Logger logger;

    private final HemoglobinConcentrationHelper mHemoglobinConcentrationHelper;

    private final SaturatedHemoglobinHelper mSaturatedHemoglobinHelper;

    private final ANTPlusMuscleOxygenSessionStateControlHelper mSessionStateControlPointHelper;

    private final ANTCustomPccMuscleOxygen mANTCustomPccMuscleOxygen;

    /**
     * Receives callbacks from the PCC and routes them into this device; the callbacks that touch
     * the command queue take the state lock first.
     */
    private final ANTCustomPccMuscleOxygen.Parent mANTCustomPccMuscleOxygenParent = new ANTCustomPccMuscleOxygen.Parent() {
        @Override
        public void onNewDataPage(ANTPlusMuscleOxygenDataPage dataPage) {
            logger.i("onNewDataPage", dataPage);

            // Only MUSCLE_OXYGEN_DATA pages are handled; every other page type is logged and
            // dropped.
            switch (dataPage.getPageType()) {
                case MUSCLE_OXYGEN_DATA:
                    onMuscleOxygenDataPage((ANTPlusMuscleOxygenMeasurementDataPage) dataPage);
                    break;
                default:
                    break;
            }
        }

        private void onMuscleOxygenDataPage(ANTPlusMuscleOxygenMeasurementDataPage measurementPage) {
            // Any saturated hemoglobin state other than INVALID counts as a live reading,
            // including AMBIENT_LIGHT_TOO_HIGH.
            if (measurementPage.getCurrentSaturatedHemoglobinPercentReadingState() != ReadingState.INVALID) {
                synchronized (state) {
                    if (state.started == false) {
                        // We have a HB reading yet have set Started=false
                        // So either our START or STOP command was lost

                        logger.v("internalProcessDeviceTypeSpecificPage Valid reading while NOT STARTED");

                        // STOP is queued only when neither START nor STOP is in flight or queued,
                        // so a run of such pages adds one STOP rather than one per page; the
                        // nested lock on state in sendCommand is fine because Java monitors are
                        // reentrant.
                        if (!stopRequested() && !startRequested()) {
                            logger.v("internalProcessDeviceTypeSpecificPage No START/STOP request in queue, sending STOP");
                            sendCommand(CommandId.STOP_SESSION);
                        } else {
                            logger.v("internalProcessDeviceTypeSpecificPage START/STOP already requested");
                        }
                    }
                }
            }

            // The SET_TIME request carries no useful time here, since sendProcessingCommandRequest
            // stamps SET_TIME with the clock at the moment it is sent.
            if (measurementPage.getNotifications().contains(Notification.UTC_TIME_REQUIRED)) {
                sendCommand(CommandId.SET_TIME);
            }

            // The total hemoglobin concentration and its reading state fill the packet's first
            // value pair, named irradiance in this method.
            final OpticalMeasurementState irradianceReadingState =
                    toOpticalMeasurementReadingState(measurementPage.getTotalHemoglobinConcentrationReadingState());
            final Double irradiance = measurementPage.getTotalHemoglobinConcentration();

            final OpticalMeasurementState saturatedHemoglobinReadingState =
                    toOpticalMeasurementReadingState(measurementPage.getCurrentSaturatedHemoglobinPercentReadingState());
            final Double saturatedHemoglobin = measurementPage.getCurrentSaturatedHemoglobinPercent();

            // A packet is built for every measurement page whatever its reading states, so
            // consumers must check each state next to its value.
            processPacket(new MuscleOxygenPacket(irradianceReadingState, irradiance,
                    saturatedHemoglobinReadingState, saturatedHemoglobin));
        }

        @Override
        public void onAcknowledgedDataRequestResult(CommandRequestResult result) {
            logger.v("onAcknowledgedDataRequestResult", result);
            // The result decides how the single in-flight command proceeds: SUCCESS frees the slot
            // and sends the next queued command, and FAIL_NO_ACK resends the same command.
            switch (result) {
                case SUCCESS:
                    logger.d("onAcknowledgedDataRequestResult Move to the next command (if any)", result);
                    processNextCommand();
                    break;
                case FAIL_NO_ACK:
                    logger.d("onAcknowledgedDataRequestResult Try the current command again", result);
                    sendProcessingCommandRequest();
                    break;
                case FAIL_BLOCKED:
                    // No resend happens here; the blocked flag makes onCanSendAcknowledgedData
                    // resend the current command once the channel frees up.
                    logger.d("onAcknowledgedDataRequestResult Wait for state change to unblock", result);
                    synchronized (state) {
                        state.acknowledgedMessageBlocked = true;
                        logger.d("onAcknowledgedDataRequestResult Set acknowledgedMessageBlocked true");
                    }
                    break;
                case FAIL_EXISTING_ACK_PENDING:
                    // Treated as impossible because this class never sends a new command while one
                    // is in flight.
                    throw new AssertionError(result);
                case CANCELLED:
                    logger.d("onAcknowledgedDataRequestResult Clearing all command requests");
                    synchronized (state) {
                        // Drops the in-flight command and everything queued; the started flag and
                        // the blocked flag are left as they are.
                        clearCommands();
                    }
                    break;
            }
        }

        @Override
        public void onCanSendAcknowledgedData() {
            logger.v("onCanSendAcknowledgedData");
            synchronized (state) {
                logger.v("onCanSendAcknowledgedData acknowledgedMessageBlocked =", state.acknowledgedMessageBlocked);
                // The resend happens only if a FAIL_BLOCKED was recorded, and the flag is cleared
                // first so a later notice does not send the command twice.
                if (state.acknowledgedMessageBlocked == true) {
                    state.acknowledgedMessageBlocked = false;
                    logger.d("onCanSendAcknowledgedData Set acknowledgedMessageBlocked false");
                    sendProcessingCommandRequest();
                }
            }
        }
    };

    /**
     * Maps the page's three reading states one to one; any other value throws an AssertionError
     * instead of passing through unmapped.
     */
    private static OpticalMeasurementState toOpticalMeasurementReadingState(ReadingState state) {
        switch (state) {
            case VALID:
                return OpticalMeasurementState.VALID;
            case AMBIENT_LIGHT_TOO_HIGH:
                return OpticalMeasurementState.AMBIENT_LIGHT_TOO_HIGH;
            case INVALID:
                return OpticalMeasurementState.INVALID;
            default:
                throw new AssertionError("Unhandled value" + state);
        }
    }

    /**
     * The Parent field is set before this body runs, but its callbacks read logger only when
     * called, after the constructor has assigned it.
     */
    protected ANTDeviceMuscleOxygen(Context context, ANTSensorConnectionParams sensorConnectionParams, BaseDevice.Observer observer) {
        super(context, sensorConnectionParams, observer);
        logger = new Logger("ANTDeviceMuscleOxygen:" + sensorConnectionParams.getDeviceNumber());
        final CharacteristicHelper.Observer helperObserver = getHelperObserver();

        mSaturatedHemoglobinHelper = new SaturatedHemoglobinHelper(helperObserver);
        mHemoglobinConcentrationHelper = new HemoglobinConcentrationHelper(helperObserver);
        mSessionStateControlPointHelper = new ANTPlusMuscleOxygenSessionStateControlHelper(helperObserver);

        // The PCC receives the base class's device state receiver together with this device's
        // Parent, so state changes reach the base class and pages reach onNewDataPage.
        mANTCustomPccMuscleOxygen = new ANTCustomPccMuscleOxygen(context, sensorConnectionParams, mDeviceStateChangeReceiver, mANTCustomPccMuscleOxygenParent);
    }

    @Override
    protected Logger L() {
        return logger;
    }

    @Override
    public void init() {
        logger.v("init");
        super.init();

        registerHelper(mSaturatedHemoglobinHelper);
        registerHelper(mHemoglobinConcentrationHelper);
        registerHelper(mSessionStateControlPointHelper);
    }

    @Override
    protected void requestAccess(Context context) {
        logger.i("requestAccess");

        mANTCustomPccMuscleOxygen.start();

        // Hands this device to the session control helper as its control interface.
        mSessionStateControlPointHelper.setControlInterface(this);

        // The result is always reported as SUCCESS with whatever device state the PCC holds at
        // that moment, and it is posted to the main handler instead of being delivered inside
        // requestAccess.
        Handler.main("").post(new Runnable() {
            @Override
            public void run() {
                DeviceState state = mANTCustomPccMuscleOxygen.getCurrentDeviceState();
                RequestAccessResult result = RequestAccessResult.SUCCESS;
                onRequestAccessResult(mANTCustomPccMuscleOxygen, result, state);
            }
        });
    }

    /**
     * Access state variables only while synchronized on state
     */
    private final MustLock state = new MustLock();

    // ======================================================================================
    // CommandRequest
    // ======================================================================================

    private static class CommandRequest {
        /**
         * Pairs a command with the time it was queued; equality and hash use both fields, so the
         * same command queued at two different instants gives two unequal requests.
         */
        final CommandId command;
        final TimeInstant timestamp;

        @Override
        public String toString() {
            return "CommandRequest{" +
                    "command=" + command +
                    ", timestamp=" + timestamp +
                    '}';
        }

        CommandRequest(CommandId command, TimeInstant timestamp) {
            this.command = command;
            this.timestamp = timestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CommandRequest that = (CommandRequest) o;

            if (command != that.command) return false;
            if (!timestamp.equals(that.timestamp)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = command.hashCode();
            result = 31 * result + timestamp.hashCode();
            return result;
        }
    }

    // ======================================================================================
    // MustLock
    // ======================================================================================

    /**
     * Defines the state variables that must be locked before access.
     */
    private class MustLock {
        /**
         * The command sent and awaiting its acknowledgement, or null when the slot is free;
         * queuedCommandRequests is first in, first out, acknowledgedMessageBlocked is set by
         * FAIL_BLOCKED, and started records the last START or STOP queued, not what the sensor
         * confirmed.
         */
        CommandRequest processingCommandRequest = null;
        final List<CommandRequest> queuedCommandRequests = new LinkedList<>();
        boolean acknowledgedMessageBlocked = false;
        boolean started = false;
    }

    // ======================================================================================
    // Commands
    // ======================================================================================

    private boolean commandRequested(CommandId commandId) {
        synchronized (state) {
            // The in-flight command and the queued ones are both checked, so a command counts as
            // requested until its SUCCESS frees the slot or a CANCELLED clears it.
            if (state.processingCommandRequest != null &&
                    state.processingCommandRequest.command == commandId) {
                return true;
            }

            for (CommandRequest commandRequest : state.queuedCommandRequests) {
                if (commandRequest.command == commandId) {
                    return true;
                }
            }

            return false;
        }
    }

    private boolean stopRequested() {
        return commandRequested(CommandId.STOP_SESSION);
    }

    private boolean startRequested() {
        return commandRequested(CommandId.START_SESSION);
    }

    public void sendCommand(CommandId command) {
        sendCommand(command, TimeInstant.now());
    }

    public void sendCommand(CommandId command, TimeInstant timestamp) {
        logger.v("sendCommand", command, timestamp);

        synchronized (state) {
            // started changes when the command is queued, before the sensor acknowledges it, so
            // onMuscleOxygenDataPage compares readings with the session state most recently asked
            // for.
            if (command == CommandId.START_SESSION) {
                logger.v("sendCommand State=STARTED");
                state.started = true;
            } else if (command == CommandId.STOP_SESSION) {
                logger.v("sendCommand State=NOT STARTED");
                state.started = false;
            }

            state.queuedCommandRequests.add(new CommandRequest(command, timestamp));
            // If a command is already in flight, processCommand returns at once and the new
            // request waits for that command's SUCCESS.
            processCommand();
        }
    }

    private void processNextCommand() {
        synchronized (state) {
            logger.d("processNextCommand Finished processing", state.processingCommandRequest);
            // The slot must be freed before processCommand runs, or processCommand would see a
            // command still in flight and send nothing.
            state.processingCommandRequest = null;
            processCommand();
        }
    }

    private void processCommand() {
        synchronized (state) {
            logger.v("processCommand Queued commands: ", state.queuedCommandRequests);

            if (state.processingCommandRequest != null) {
                logger.d("processCommand Already processing a command:", state.processingCommandRequest);
                return;
            }

            if (state.queuedCommandRequests.size() == 0) {
                logger.v("processCommand No commands to be processed");
                return;
            }

            // Takes the oldest request; for example, with START_SESSION and then SET_TIME queued,
            // START_SESSION is sent now and SET_TIME after START_SESSION succeeds.
            state.processingCommandRequest = state.queuedCommandRequests.remove(0);
            logger.d("processCommand Grabbed next command for sending:", state.processingCommandRequest);

            sendProcessingCommandRequest();
        }
    }

    private void sendProcessingCommandRequest() {
        synchronized (state) {
            // This can happen when a blocked resend comes in after clearCommands has emptied the
            // slot.
            if (state.processingCommandRequest == null) {
                logger.e("sendProcessingCommandRequest processingCommandRequest null");
                return;
            }

            final CommandId commandId = state.processingCommandRequest.command;
            TimeInstant timestamp = state.processingCommandRequest.timestamp;

            // Only SET_TIME uses the time of each send attempt, so a retry after FAIL_NO_ACK or a
            // blocked wait carries the current time; other commands keep their queued timestamp,
            // and the stored request is not changed.
            if (commandId == CommandId.SET_TIME) {
                timestamp = TimeInstant.now();
            }

            logger.d("sendProcessingCommandRequest:", commandId, timestamp);

            final ANTPlusMuscleOxygenCommandsPage commandsPage = new ANTPlusMuscleOxygenCommandsPage(commandId, timestamp);

            // The result comes back later through onAcknowledgedDataRequestResult, which decides
            // whether to send the next command or retry this one.
            mANTCustomPccMuscleOxygen.sendAcknowledgedData(commandsPage);
        }
    }

    private void clearCommands() {
        logger.v("clearCommands");
        synchronized (state) {
            state.processingCommandRequest = null;
            state.queuedCommandRequests.clear();
        }
    }
}
