/*
 * Runs a small state machine that fetches activity summaries and full activity recordings from a
 * connected device over a control-point characteristic, and also sends a few one-shot commands
 * such as erase, stop, get current summary and set time. Public calls and incoming packets from
 * processPacket are both turned into Events and passed to handleEvent, which picks a per-State
 * handler while holding the MustLock monitor. A summary download moves READY, WAIT_SUMMARY_HEADER,
 * WAIT_SUMMARY_BODY, READY. An activity download loops through WAIT_ACTIVITY_HEADER and
 * WAIT_ACTIVITY_BODY once per requested summary before returning to READY. Body packets are
 * checked against an 8-bit sequence counter and appended to a helper buffer that is decoded when
 * the device signals completion, while timer_tick events from a poller enforce the timeouts.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityEndedPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityStartedPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_SummariesPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_AbortOperationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_EraseActivitiesPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetCurrentSummaryPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetDeviceTimePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetSummariesPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetDeviceTimePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_StopActivityPacket;
import com.ralrevio.connector.packets.txcp.TXCP_Activity;
import com.ralrevio.connector.packets.txcp.TXCP_Summary;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.threading.RunPoller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Downloads activity summaries and activities from the device.
 * <p>
 * Listen to TXCP characteristics for responses.
 */
public class ActivityDownload_Helper extends ControlPointHelper implements ActivityDownload {

    /**
     * Static so that the static nested SummaryHelper can log through it as well as the outer
     * instance.
     */
    @NonNull
    private static final Logger L = new Logger("ActivityDownload_Helper");

    /**
     * Limit, in poll milliseconds, for WAIT_ACTIVITY_BODY. The timer_tick handler compares
     * mPoller.getPollCountMs() against it, and the poller is restarted on each accepted body
     * packet, so this bounds the gap between packets rather than the whole transfer.
     */
    private static final long TIMEOUT_WAIT_ACTIVITY_BODY_MS = 20000L;

    /**
     * Used as the limit for WAIT_ACTIVITY_HEADER: the device's reply to the get-activity request
     * must arrive within this many poll milliseconds of entering that state.
     */
    private static final long TIMEOUT_WAIT_HEADER_BODY_MS = 20000L;

    /**
     * Declared int, unlike the two activity limits; it is widened to long when compared with the
     * poll count in the WAIT_SUMMARY_HEADER tick handler.
     */
    private static final int TIMEOUT_WAIT_SUMMARY_HEADER_MS = 20000;

    /**
     * Limit for WAIT_SUMMARY_BODY, measured like the activity body limit from the last poller
     * restart, which happens on each accepted summaries body packet.
     */
    private static final int TIMEOUT_WAIT_SUMMARY_BODY_MS = 20000;

    /**
     * A copy-on-write set, so adding the same listener twice has no effect, and the posted
     * notification loops iterate over a snapshot that stays valid even if listeners are added or
     * removed while callbacks run.
     */
    @NonNull
    private final CopyOnWriteArraySet<ActivityDownload.Listener> mActivityDownloadListeners = new CopyOnWriteArraySet<>();

    /**
     * Both the holder of every mutable download field and the monitor that guards them; each read
     * or write of state and the helpers in the state machine is done inside synchronized
     * (mMustLock).
     */
    @NonNull
    private final MustLock mMustLock = new MustLock();

    /**
     * The poller drives the timeouts. setState stops it on entering READY and restarts it on
     * entering any wait state, so ticks only matter while a download is in progress.
     */
    private final RunPoller mPoller = RunPoller.main(1000, "ActivityDownload_Helper", new Runnable() {
        @Override
        public void run() {
            // Routed through handleEvent like every other event, so tick handling happens under
            // the same lock as packet handling and cannot interleave with a state change.
            handleEvent(Event.timer_tick);
        }
    });

    public ActivityDownload_Helper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type characteristicType) {
        super(observer, characteristicType);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        // Listeners receive callbacks only through Runnables posted to mCallbackHandler, never
        // directly from this call.
        mActivityDownloadListeners.add(listener);
    }

    @Override
    public boolean cancelDownload() {
        L.i("cancelDownload");
        // Every State handler answers user_abort with SUCCESS, so success() here is never called
        // on null.
        return handleEvent(Event.user_abort).success();
    }

    @NonNull
    @Override
    public ActivityDownloadResult downloadActivities(@NonNull Collection<ActivitySummary> summaries) {
        L.i("downloadActivities", summaries);

        // An empty collection is rejected here, before reaching the state machine, so the empty
        // check in handleEvent_READY is not hit from this path.
        if (summaries.isEmpty()) throw new IllegalArgumentException("argument must not be null");

        // The summaries are copied into a List because the READY handler reads the first element
        // by index and builds the ActivityListHelper from this list in the order given.
        List<ActivitySummary> activitySummaries = new ArrayList<>();

        activitySummaries.addAll(summaries);

        return handleEvent(Event.user_get_activity, activitySummaries);
    }

    @NonNull
    @Override
    public ActivityDownloadResult downloadActivity(@NonNull ActivitySummary summary) {
        L.i("downloadActivity", summary);

        // A single-summary download goes through the same user_get_activity path as
        // downloadActivities, with a one-element list.
        List<ActivitySummary> activitySummaries = new ArrayList<>();

        activitySummaries.add(summary);

        return handleEvent(Event.user_get_activity, activitySummaries);
    }

    @NonNull
    @Override
    public ActivityDownloadResult downloadSummaries() {
        L.i("downloadSummaries");
        // Returns SUCCESS or BUSY in READY and SUMMARY_DOWNLOAD_IN_PROGRESS or
        // ACTIVITY_DOWNLOAD_IN_PROGRESS in the wait states; the summaries themselves arrive later
        // through onDownloadSummaries.
        return handleEvent(Event.user_get_summaries);
    }

    @Nullable
    @Override
    public ActivitySummary getCurrentSummary() {
        // Set only when a successful TXCPR_GetCurrentSummaryPacket reply is processed and cleared
        // when a stop-activity reply succeeds; null before the first such reply.
        synchronized (mMustLock) {
            return mMustLock.currentSummary;
        }
    }

    @Nullable
    @Override
    public Pair<Integer, Integer> getDownloadActivitiesProgress() {
        synchronized (mMustLock) {
            // activityHelper exists only between a successful user_get_activity and the return to
            // READY, because setState nulls it on entering READY, so this returns null whenever no
            // activity download is running.
            if (mMustLock.activityHelper != null) {
                return mMustLock.activityHelper.progress();
            }
            return null;
        }
    }

    @Override
    public int getDownloadSummariesProgress() {
        synchronized (mMustLock) {
            if (mMustLock.summaryHelper != null) {
                return mMustLock.summaryHelper.progress();
            }
            // summaryHelper is created only when a successful summaries header arrives, so this is
            // also -1 while still in WAIT_SUMMARY_HEADER.
            return -1; // Not downloading summary
        }
    }

    @Override
    public boolean isDownloading() {
        synchronized (mMustLock) {
            // True in any of the four wait states, whether downloading summaries or activities.
            return !mMustLock.state.isReady();
        }
    }

    @Override
    public boolean isDownloadingActivities() {
        synchronized (mMustLock) {
            return mMustLock.state.isDownloadingActivity();
        }
    }

    @Override
    public boolean isDownloadingSummaries() {
        synchronized (mMustLock) {
            return mMustLock.state.isDownloadingSummary();
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mActivityDownloadListeners.remove(listener);
    }

    @Override
    public boolean sendEraseActivities() {
        L.i("sendEraseActivities");
        // Sent directly rather than through handleEvent, so it does not check or change the
        // download state; the outcome reaches listeners later when the TXCPR_EraseActivitiesPacket
        // reply is processed.
        return executeWriteCommand(TXCPR_EraseActivitiesPacket.encodeRequest(), Packet.Type.TXCPR_EraseActivitiesPacket).success();
    }

    @Override
    public boolean sendGetCurrentSummary() {
        L.i("sendGetCurrentSummary");

        // The summary itself is not returned here; processPacket stores it in currentSummary and
        // notifies listeners when the reply arrives.
        return executeWriteCommand(TXCPR_GetCurrentSummaryPacket.encodeRequest(), Packet.Type.TXCPR_GetCurrentSummaryPacket).success();
    }

    @Override
    public boolean sendStopCurrentActivity() {
        L.i("sendStopCurrentActivity");

        // On a successful reply, processPacket clears currentSummary and passes the summary
        // carried by the reply to onStopCurrentActivity.
        return executeWriteCommand(TXCPR_StopActivityPacket.encodeRequest(), Packet.Type.TXCPR_StopActivityPacket).success();
    }

    @Override
    protected void clearListeners() {
        // Only the activity-download listeners are cleared; any download in progress keeps running
        // and its later notifications are skipped because the set is empty.
        mActivityDownloadListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        // The superclass handling runs first so that its connection setup is in place before the
        // capability is registered and the time is written.
        super.onDeviceConnected();

        Features.Type feature = Features.Type.CAPABILITY_ACTIVITY_DOWNLOAD;

        // The ActivityDownload capability is registered here only when the feature flag is on and
        // the product type matches; other products are left to whatever registration happens
        // elsewhere.
        if (Features.isEnabled(feature) && getObserver().getProductType() == ProductType.WAHOO_TICKR_X) {
            // Explicitly enable TickrX to download activities
            registerCapability(Capability.CapabilityType.ActivityDownload);
        }

        // The device clock is set on each connection; the reply is only logged, in the
        // TXCPR_SetDeviceTimePacket case of processPacket.
        sendSetDeviceTime(TimeInstant.now());
    }

    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        // In READY this is ignored; in any wait state it fails the pending downloads with
        // CONNECTION_ERROR and returns to READY.
        handleEvent(Event.device_disconnected);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Packet types not listed in the switch fall through without any effect, since there is no
        // default branch.
        Packet.Type txcpType = packet.getType();

        switch (txcpType) {
            case TXCPE_ActivityEndedPacket: {
                TXCPE_ActivityEndedPacket activityEnded = (TXCPE_ActivityEndedPacket) packet;
                // Activity start and end notifications come from the device unprompted and bypass
                // the state machine, so they are delivered in any state.
                notifyActivityEnded(activityEnded.getStartTime(), activityEnded.getActivityCloseReason(), activityEnded.getActivitySaveState());
                break;
            }
            case TXCPE_ActivityStartedPacket: {
                TXCPE_ActivityStartedPacket activityStarted = (TXCPE_ActivityStartedPacket) packet;
                notifyActivityStarted(activityStarted.getSummary());
                break;
            }
            case TXCPE_ActivityPartPacket: {
                TXCPE_ActivityPartPacket activityPart = (TXCPE_ActivityPartPacket) packet;

                Integer sequenceNumber = activityPart.getSequenceNumber();
                byte[] data = activityPart.getData();

                // A part packet with null data marks the end of the transfer and becomes the
                // complete event; otherwise the sequence number and bytes go to the body handler
                // for ordering checks.
                if (data != null) {
                    handleEvent(Event.req_rsp_activity_body, sequenceNumber, data);
                } else {
                    handleEvent(Event.req_rsp_activity_complete);
                }
                break;
            }
            case TXCPE_SummariesPartPacket: {
                TXCPE_SummariesPartPacket summariesPartPacket = (TXCPE_SummariesPartPacket) packet;

                Integer sequenceNumber = summariesPartPacket.getSequenceNumber();
                byte[] data = summariesPartPacket.getData();

                // Same end-of-transfer convention as activity parts: null data means the device
                // has sent every summaries part.
                if (data != null) {
                    handleEvent(Event.req_rsp_summaries_body, sequenceNumber, data);
                } else {
                    handleEvent(Event.req_rsp_summaries_complete);
                }
                break;
            }
            case TXCPR_AbortOperationPacket: {
                TXCPR_AbortOperationPacket abortPacket = (TXCPR_AbortOperationPacket) packet;
                // Reports the device's answer to an abort. sendAbortPacket is also used internally
                // on timeouts and errors, so listeners can see onCancelDownload after failures
                // they did not request.
                notifyAbort(abortPacket.success());
                break;
            }
            case TXCPR_EraseActivitiesPacket: {
                TXCPR_EraseActivitiesPacket eraseActivitiesPacket = (TXCPR_EraseActivitiesPacket) packet;
                notifyEraseActivities(eraseActivitiesPacket.success());
                break;
            }
            case TXCPR_GetActivityPacket: {
                // The whole reply packet is passed through so that the WAIT_ACTIVITY_HEADER
                // handler can read its success flag, format, start time and size.
                handleEvent(Event.req_rsp_activity_header, packet);
                break;
            }
            case TXCPR_GetCurrentSummaryPacket: {
                TXCPR_GetCurrentSummaryPacket currentSummaryPacket = (TXCPR_GetCurrentSummaryPacket) packet;

                if (currentSummaryPacket.success()) {
                    // Stored before notifying, so a listener that calls getCurrentSummary from its
                    // callback sees the new value.
                    mMustLock.currentSummary = currentSummaryPacket.getSummary();
                    notifyGetCurrentSummary(true, mMustLock.currentSummary);
                } else {
                    notifyGetCurrentSummary(false, null);
                }
                break;
            }
            case TXCPR_GetSummariesPacket: {
                // Handled only in WAIT_SUMMARY_HEADER; in any other state this reply is logged as
                // unexpected and dropped.
                handleEvent(Event.req_rsp_summaries_header, packet);
                break;
            }
            case TXCPR_SetDeviceTimePacket: {
                TXCPR_SetDeviceTimePacket setDeviceTimePacket = (TXCPR_SetDeviceTimePacket) packet;
                // Logged at a level chosen by the success flag; no listener is told about the
                // set-time result.
                L.ie(setDeviceTimePacket.success(), setDeviceTimePacket);
                break;
            }
            case TXCPR_StopActivityPacket: {
                TXCPR_StopActivityPacket stopCurrentPacket = (TXCPR_StopActivityPacket) packet;

                if (stopCurrentPacket.success()) {
                    // A successful stop means there is no current activity any more, so the cached
                    // summary is dropped before listeners hear about it.
                    mMustLock.currentSummary = null;
                    notifyStopCurrentActivity(true, stopCurrentPacket.getSummary());
                } else {
                    notifyStopCurrentActivity(false, null);
                }
                break;
            }
        }
    }

    /**
     * Logs an event that is not expected in the current state.
     */
    private void error(@NonNull Event event) {
        // Logged at error level, unlike ignore(), for events that mean the device and the state
        // machine disagree.
        L.e("Unexpected event", event, "in state", getState());
    }

    @NonNull
    private State getState() {
        synchronized (mMustLock) {
            // Also called from inside handleEvent while the lock is already held; Java monitors
            // are reentrant, so this nested synchronized does not block.
            return mMustLock.state;
        }
    }

    private void goto_READY(@NonNull String why) {
        L.d("goto_READY", why);

        // The state is set first; setState's switch to READY stops the poller and nulls both
        // helpers, so any per-summary failure notices must be sent before this is called.
        setState(State.READY);
        releaseExclusiveMode(true);
    }

    @Nullable
    private ActivityDownloadResult handleEvent(@NonNull Event event,
                                               @NonNull Object... args) {

        // The state is read and the handler dispatched while holding the lock, so the state
        // cannot change between the two.
        synchronized (mMustLock) {
            State state = getState();

            // Ticks arrive from the poller while waiting, so they are left out of the verbose log
            // to keep it readable.
            if (event != Event.timer_tick) {
                L.v("handleEvent", event, "in", state);
            }

            switch (state) {
                case READY:
                    return handleEvent_READY(event, args);
                case WAIT_ACTIVITY_BODY:
                    return handleEvent_WAIT_ACTIVITY_BODY(event, args);
                case WAIT_ACTIVITY_HEADER:
                    return handleEvent_WAIT_ACTIVITY_HEADER(event, args);
                case WAIT_SUMMARY_BODY:
                    return handleEvent_WAIT_SUMMARY_BODY(event, args);
                case WAIT_SUMMARY_HEADER:
                    return handleEvent_WAIT_SUMMARY_HEADER(event, args);
            }
            // Reached only if a State constant is added without a matching case, since each listed
            // case returns.
            throw new AssertionError("Unexpected enum constant " + state);
        }
    }

    @Nullable
    private ActivityDownloadResult handleEvent_READY(@NonNull Event event,
                                                     @NonNull Object... args) {
        synchronized (mMustLock) {
            switch (event) {
                case user_get_activity: {
                    // Unchecked cast: the user_get_activity callers always pass a List of
                    // ActivitySummary as the single argument.
                    List<ActivitySummary> summaries = (List<ActivitySummary>) args[0];

                    if (summaries.isEmpty()) throw new AssertionError("Empty summaries");

                    // The first request is sent before any state is set up, so a failed write
                    // leaves the machine in READY with no helper and returns CONNECTION_ERROR to
                    // the caller.
                    if (sendGetActivityPacket(summaries.get(0))) {
                        // The helper list is built from every summary, including the first one
                        // just requested; the head of the list is the activity currently being
                        // fetched.
                        mMustLock.activityHelper = new ActivityListHelper(summaries);
                        setState(State.WAIT_ACTIVITY_HEADER);
                        return ActivityDownloadResult.SUCCESS;
                    } else {
                        L.e("sendGetActivityPacket FAILED");
                        return ActivityDownloadResult.CONNECTION_ERROR;
                    }
                }
                case user_get_summaries: {
                    if (requestExclusiveMode(false)) {
                        // sendGetSummariesPacket returns nothing, so a failed write shows up only
                        // as a TIMEOUT once TIMEOUT_WAIT_SUMMARY_HEADER_MS has passed in
                        // WAIT_SUMMARY_HEADER.
                        sendGetSummariesPacket();
                        // Progress 0 is posted on request, 1 when the header is accepted and 100
                        // on completion, with byte-driven values from SummaryHelper in between.
                        notifyGetSummariesProgress(0);
                        setState(State.WAIT_SUMMARY_HEADER);
                        return ActivityDownloadResult.SUCCESS;
                    } else {
                        return ActivityDownloadResult.BUSY;
                    }
                }
                case user_abort: {
                    // The abort is sent even with nothing in progress and SUCCESS is returned
                    // whether or not the write went through.
                    sendAbortPacket();
                    return ActivityDownloadResult.SUCCESS;
                }
                // A disconnect while idle needs no cleanup, so it is only logged at debug level.
                case device_disconnected:
                    ignore(event);
                    return null;
                case req_rsp_activity_header:
                    error(event);
                    return null;
                case req_rsp_activity_body:
                    error(event);
                    return null;
                case req_rsp_activity_complete:
                    error(event);
                    return null;
                case req_rsp_summaries_header:
                    error(event);
                    return null;
                case req_rsp_summaries_body:
                    error(event);
                    return null;
                // A late summaries-complete after returning to READY, for example after a timeout,
                // is treated as harmless and only logged at debug level.
                case req_rsp_summaries_complete:
                    ignore(event);
                    return null;
                // The poller is stopped in READY, so a tick here can only be one already queued;
                // nothing needs doing.
                case timer_tick:
                    return null;
            }
        }
        // Each case above returns, so this is reached only for an Event constant with no case
        // here.
        throw new AssertionError("Unexpected enum constant " + event);
    }

    @Nullable
    private ActivityDownloadResult handleEvent_WAIT_ACTIVITY_BODY(@NonNull Event event,
                                                                  @NonNull Object... args) {
        synchronized (mMustLock) {
            switch (event) {
                case req_rsp_activity_body: {
                    // Arguments are placed by processPacket in this order: the sequence number,
                    // then the part's data bytes.
                    Integer sequenceNumber = (Integer) args[0];
                    byte[] data = (byte[]) args[1];

                    // The head of the list is the activity whose header was accepted in
                    // WAIT_ACTIVITY_HEADER.
                    ActivityHelper helper = mMustLock.activityHelper.currentHelper();

                    // The int field is compared against the unboxed Integer. The counter starts at
                    // 0 in each new ActivityHelper, so the first body packet of every activity
                    // must carry sequence number 0.
                    boolean inSequence = (helper.nextExpectedSequenceNumber == sequenceNumber);

                    if (!inSequence) {
                        L.e("unexpected sequenceNumber exp=", helper.nextExpectedSequenceNumber, "rcvd=", sequenceNumber);
                        // The abort goes out first, then every summary still in the list,
                        // including the one being received, gets OUT_OF_SEQUENCE_ERROR, and only
                        // then does goto_READY drop the helper.
                        sendAbortPacket();
                        mMustLock.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR);
                        goto_READY(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR.name());
                        return null;
                    }
                    L.v("sequenceNumber", sequenceNumber);

                    // The counter wraps at 8 bits: after accepting 255 the next expected number is
                    // 256 & 0xFF = 0.
                    helper.nextExpectedSequenceNumber = ++helper.nextExpectedSequenceNumber & 0xFF;

                    helper.write(data);

                    // Restarting the poller on each accepted part means the body timeout runs from
                    // the most recent part rather than from the header.
                    mPoller.restart();
                    // The pair carries the current activity's percentage and the percentage across
                    // the whole list.
                    notifyDownloadActivityProgress(helper.summary, mMustLock.activityHelper.progress());
                    return null;
                }
                case req_rsp_activity_complete: {
                    // The finished helper is removed before any notification, so later list-wide
                    // failure notices do not report this summary a second time.
                    ActivityHelper helper = mMustLock.activityHelper.popHelper();

                    ActivitySummary summary = helper.summary;

                    // Decoding failure for one activity does not stop the list: it is reported
                    // with DECODING_ERROR and the next summary is still requested below.
                    Activity activity = helper.build();

                    if (activity != null) {
                        // progress() is taken after the pop; with the list now empty it returns
                        // (100, 100), and otherwise the first value is 0 for the next, not yet
                        // started, activity.
                        notifyDownloadActivityProgress(summary, mMustLock.activityHelper.progress());
                        notifyDownloadActivity(summary, activity);
                    } else {
                        notifyGetActivityFailed(summary, ActivityDownloadResult.DECODING_ERROR);
                    }

                    // When the popped helper was the last one, the machine goes back to READY
                    // without sending another request.
                    if (mMustLock.activityHelper.isDone()) {
                        goto_READY(ActivityDownloadResult.SUCCESS.name());
                        return null;
                    }

                    // Going back to WAIT_ACTIVITY_HEADER restarts the poller through setState,
                    // giving the next header a fresh timeout.
                    if (sendGetActivityPacket(mMustLock.activityHelper.currentSumary())) {
                        setState(State.WAIT_ACTIVITY_HEADER);
                        return null;
                    } else {
                        L.e("sendGetActivityPacket FAILED");
                        // Only the summaries still waiting in the list are failed here; the
                        // activity just completed was already reported.
                        mMustLock.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.CONNECTION_ERROR);
                        goto_READY(ActivityDownloadResult.CONNECTION_ERROR.name());
                        return null;
                    }
                }
                case req_rsp_activity_header: {
                    error(event);
                    return null;
                }
                case req_rsp_summaries_body: {
                    error(event);
                    return null;
                }
                case req_rsp_summaries_complete: {
                    error(event);
                    return null;
                }
                case req_rsp_summaries_header: {
                    error(event);
                    return null;
                }
                // A second download request is refused while one is running; the running download
                // is not disturbed.
                case user_get_activity: {
                    return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
                }
                case user_get_summaries: {
                    return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
                }
                // The abort packet's reply is reported separately through onCancelDownload; here
                // every pending summary gets USER_CANCELLED before returning to READY.
                case user_abort: {
                    sendAbortPacket();
                    mMustLock.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.USER_CANCELLED);
                    goto_READY(ActivityDownloadResult.USER_CANCELLED.name());
                    return ActivityDownloadResult.SUCCESS;
                }
                case timer_tick: {
                    long ms = mPoller.getPollCountMs();
                    // Logs a progress line on each poll count that is an exact multiple of 5000
                    // ms.
                    if (ms % 5000L == 0) {
                        L.i("Still", getState());
                    }
                    // On timeout the device is told to abort and every summary still pending is
                    // failed with TIMEOUT.
                    if (ms >= TIMEOUT_WAIT_ACTIVITY_BODY_MS) {
                        sendAbortPacket();
                        mMustLock.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.TIMEOUT);
                        goto_READY(ActivityDownloadResult.TIMEOUT.name());
                    }
                    return null;
                }
                // Logged as an error because a disconnect mid-transfer loses the data; each
                // pending summary is failed with CONNECTION_ERROR.
                case device_disconnected: {
                    error(event);
                    mMustLock.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.CONNECTION_ERROR);
                    goto_READY(ActivityDownloadResult.CONNECTION_ERROR.name());
                    return null;
                }
            }
        }
        throw new AssertionError("Unexpected enum constant " + event);
    }

    @Nullable
    private ActivityDownloadResult handleEvent_WAIT_ACTIVITY_HEADER(@NonNull Event event,
                                                                    @NonNull Object... args) {
        synchronized (mMustLock) {
            switch (event) {
                case req_rsp_activity_header: {
                    TXCPR_GetActivityPacket txcpr_getSesssionInfoPkt = (TXCPR_GetActivityPacket) args[0];

                    // A failed reply means the device refused the request, so no abort is sent;
                    // the pending summaries fail with DEVICE_ERROR.
                    if (txcpr_getSesssionInfoPkt.success()) {

                        int format = txcpr_getSesssionInfoPkt.getFormat();

                        // Only formats 0 and 1 are accepted; any other value aborts the transfer
                        // and fails all pending summaries with UNRECOGNIZED_FORMAT, the format
                        // number going into the log reason.
                        switch (format) {
                            case 0:
                            case 1:
                                break;
                            default:
                                sendAbortPacket();
                                mMustLock.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.UNRECOGNIZED_FORMAT);
                                goto_READY(ActivityDownloadResult.UNRECOGNIZED_FORMAT.name() + " " + format);
                                return null;

                        }

                        ActivityHelper helper = mMustLock.activityHelper.currentHelper();

                        TimeInstant expectedStartTime = helper.summary.getStartTime();
                        TimeInstant actualStartTime = txcpr_getSesssionInfoPkt.getStartTime();

                        // The header must describe the activity that was asked for; its start time
                        // is checked against the summary at the head of the list.
                        if (actualStartTime.equals(expectedStartTime)) {
                            // The size from the header becomes the denominator for
                            // ActivityHelper.progress; until it is set that progress reports 0.
                            helper.totalBytes = txcpr_getSesssionInfoPkt.getSize();
                            setState(State.WAIT_ACTIVITY_BODY);
                        } else {
                            sendAbortPacket();
                            mMustLock.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.UNEXPECTED_ACTIVITY);
                            goto_READY(ActivityDownloadResult.UNEXPECTED_ACTIVITY.name() + " expected " + expectedStartTime + " actual " + actualStartTime);
                        }
                    } else {
                        mMustLock.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.DEVICE_ERROR);
                        goto_READY(ActivityDownloadResult.DEVICE_ERROR.name());
                    }
                    return null;
                }
                case req_rsp_activity_body: {
                    error(event);
                    return null;
                }
                case req_rsp_activity_complete: {
                    error(event);
                    return null;
                }
                case req_rsp_summaries_body: {
                    error(event);
                    return null;
                }
                case req_rsp_summaries_complete: {
                    error(event);
                    return null;
                }
                case req_rsp_summaries_header: {
                    error(event);
                    return null;
                }
                // Refused while an activity download is in progress, even though only the header
                // is awaited so far.
                case user_get_activity: {
                    return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
                }
                case user_get_summaries: {
                    return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
                }
                case user_abort: {
                    sendAbortPacket();
                    mMustLock.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.USER_CANCELLED);
                    goto_READY(ActivityDownloadResult.USER_CANCELLED.name());
                    return ActivityDownloadResult.SUCCESS;
                }
                case timer_tick: {
                    long ms = mPoller.getPollCountMs();
                    if (ms % 5000L == 0) {
                        L.i("Still", getState());
                    }
                    // Measured from entering WAIT_ACTIVITY_HEADER, since setState restarts the
                    // poller on that transition.
                    if (ms >= TIMEOUT_WAIT_HEADER_BODY_MS) {
                        sendAbortPacket();
                        mMustLock.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.TIMEOUT);
                        goto_READY(ActivityDownloadResult.TIMEOUT.name());
                    }
                    return null;
                }
                // Handled as in WAIT_ACTIVITY_BODY: every pending summary, including the one whose
                // header was awaited, fails with CONNECTION_ERROR.
                case device_disconnected: {
                    error(event);
                    mMustLock.activityHelper.notifyGetActivityFailed(ActivityDownloadResult.CONNECTION_ERROR);
                    goto_READY(ActivityDownloadResult.CONNECTION_ERROR.name());
                    return null;
                }
            }
        }
        throw new AssertionError("Unexpected enum constant " + event);
    }

    @Nullable
    private ActivityDownloadResult handleEvent_WAIT_SUMMARY_BODY(@NonNull Event event,
                                                                 @NonNull Object... args) {
        synchronized (mMustLock) {
            switch (event) {
                case req_rsp_activity_body: {
                    error(event);
                    return null;
                }
                case req_rsp_activity_complete: {
                    error(event);
                    return null;
                }
                case req_rsp_activity_header: {
                    error(event);
                    return null;
                }
                case req_rsp_summaries_body: {
                    Integer sequenceNumber = (Integer) args[0];
                    byte[] data = (byte[]) args[1];

                    // summaryHelper is non-null here because WAIT_SUMMARY_BODY is entered only
                    // after the header handler creates it.
                    boolean inSequence = (mMustLock.summaryHelper.nextExpectedSequenceNumber == sequenceNumber);

                    // Logged at a level chosen by whether the sequence number matched, showing
                    // both the received and the expected value.
                    L.ve(inSequence, "sequence", sequenceNumber, mMustLock.summaryHelper.nextExpectedSequenceNumber);
                    if (!inSequence) {
                        sendAbortPacket();
                        notifyGetSummariesFailed(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR);
                        goto_READY(ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR.name());
                        return null;
                    }

                    // Same 8-bit wrap as for activities, done in two steps: 255 becomes 256, then
                    // 256 & 0xFF gives 0.
                    ++mMustLock.summaryHelper.nextExpectedSequenceNumber;
                    mMustLock.summaryHelper.nextExpectedSequenceNumber &= 0xFF; // Support 8 bit sequence number

                    // SummaryHelper.write also counts this packet, and that count drives the
                    // progress reported on the next line.
                    mMustLock.summaryHelper.write(data);

                    mPoller.restart();
                    notifyGetSummariesProgress(mMustLock.summaryHelper.progress());
                    return null;
                }
                case req_rsp_summaries_complete: {
                    // Returns null when the collected bytes are not whole 14-byte records, which
                    // is reported as DECODING_ERROR.
                    List<ActivitySummary> activitySummaries = mMustLock.summaryHelper.build();

                    if (activitySummaries != null) {
                        // 100 is posted before the list itself, so listeners see completed
                        // progress before onDownloadSummaries.
                        notifyGetSummariesProgress(100);
                        notifyGetSummaries(activitySummaries);
                        goto_READY(ActivityDownloadResult.SUCCESS.name());
                        return null;
                    } else {
                        notifyGetSummariesFailed(ActivityDownloadResult.DECODING_ERROR);
                        goto_READY(ActivityDownloadResult.DECODING_ERROR.name());
                        return null;
                    }
                }
                case req_rsp_summaries_header: {
                    error(event);
                    return null;
                }
                // Activity requests are refused while summaries download, with the
                // summary-specific busy result.
                case user_get_activity: {
                    return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
                }
                case user_get_summaries: {
                    return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
                }
                case user_abort: {
                    // Summary downloads have a single pending request, so one USER_CANCELLED
                    // notice is sent instead of one per summary.
                    sendAbortPacket();
                    notifyGetSummariesFailed(ActivityDownloadResult.USER_CANCELLED);
                    goto_READY(ActivityDownloadResult.USER_CANCELLED.name());
                    return ActivityDownloadResult.SUCCESS;
                }
                case timer_tick: {
                    long ms = mPoller.getPollCountMs();
                    if (ms % 5000L == 0) {
                        L.i("Still", getState());
                    }
                    // The poller is restarted on each accepted summaries part, so this limit
                    // applies to the gap since the last part.
                    if (ms >= TIMEOUT_WAIT_SUMMARY_BODY_MS) {
                        sendAbortPacket();
                        notifyGetSummariesFailed(ActivityDownloadResult.TIMEOUT);
                        goto_READY(ActivityDownloadResult.TIMEOUT.name());
                    }
                    return null;
                }
                case device_disconnected: {
                    error(event);
                    notifyGetSummariesFailed(ActivityDownloadResult.CONNECTION_ERROR);
                    goto_READY(ActivityDownloadResult.CONNECTION_ERROR.name());
                    return null;
                }
            }
        }
        throw new AssertionError("Unexpected enum constant " + event);
    }

    @Nullable
    private ActivityDownloadResult handleEvent_WAIT_SUMMARY_HEADER(@NonNull Event event,
                                                                   @NonNull Object... args) {
        synchronized (mMustLock) {
            switch (event) {
                case req_rsp_activity_body: {
                    error(event);
                    return null;
                }
                case req_rsp_activity_complete: {
                    error(event);
                    return null;
                }
                case req_rsp_activity_header: {
                    error(event);
                    return null;
                }
                case req_rsp_summaries_body: {
                    error(event);
                    return null;
                }
                case req_rsp_summaries_header: {
                    TXCPR_GetSummariesPacket txcpr_getSesssionSummariesPkt = (TXCPR_GetSummariesPacket) args[0];

                    // On failure the machine goes straight back to READY with DEVICE_ERROR; no
                    // abort is sent and no SummaryHelper is created.
                    if (txcpr_getSesssionSummariesPkt.success()) {
                        int format = txcpr_getSesssionSummariesPkt.getFormat();

                        // Only formats 0 and 1 are accepted, as for activity headers; any other
                        // value aborts with UNRECOGNIZED_FORMAT.
                        switch (format) {
                            case 0:
                            case 1:
                                break;
                            default:
                                sendAbortPacket();
                                notifyGetSummariesFailed(ActivityDownloadResult.UNRECOGNIZED_FORMAT);
                                goto_READY(ActivityDownloadResult.UNRECOGNIZED_FORMAT.name() + " " + format);
                                return null;
                        }

                        // The count from the header is the SummaryHelper's progress denominator; a
                        // count of zero makes progress report 0 until completion posts 100.
                        mMustLock.summaryHelper = new SummaryHelper(txcpr_getSesssionSummariesPkt.getSummaryCount());
                        // Progress 1 marks that the header was accepted, distinct from the 0
                        // posted when the request was sent.
                        notifyGetSummariesProgress(1);
                        setState(State.WAIT_SUMMARY_BODY);
                    } else {
                        notifyGetSummariesFailed(ActivityDownloadResult.DEVICE_ERROR);
                        goto_READY(ActivityDownloadResult.DEVICE_ERROR.name());
                    }
                    return null;
                }
                // Completion before any header means the device ended the transfer without a
                // usable reply, so it fails as DEVICE_ERROR.
                case req_rsp_summaries_complete: {
                    error(event);
                    notifyGetSummariesFailed(ActivityDownloadResult.DEVICE_ERROR);
                    goto_READY(ActivityDownloadResult.DEVICE_ERROR.name());
                    return null;
                }
                case user_get_activity: {
                    return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
                }
                case user_get_summaries: {
                    return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
                }
                case user_abort: {
                    sendAbortPacket();
                    notifyGetSummariesFailed(ActivityDownloadResult.USER_CANCELLED);
                    goto_READY(ActivityDownloadResult.USER_CANCELLED.name());
                    return ActivityDownloadResult.SUCCESS;
                }
                case timer_tick: {
                    long ms = mPoller.getPollCountMs();
                    if (ms % 5000L == 0) {
                        L.i("Still", getState());
                    }
                    // Measured from entering WAIT_SUMMARY_HEADER, since setState restarted the
                    // poller on that transition.
                    if (ms >= TIMEOUT_WAIT_SUMMARY_HEADER_MS) {
                        sendAbortPacket();
                        notifyGetSummariesFailed(ActivityDownloadResult.TIMEOUT);
                        goto_READY(ActivityDownloadResult.TIMEOUT.name());
                    }
                    return null;
                }
                case device_disconnected: {
                    error(event);
                    notifyGetSummariesFailed(ActivityDownloadResult.CONNECTION_ERROR);
                    goto_READY(ActivityDownloadResult.CONNECTION_ERROR.name());
                    return null;
                }
            }
        }
        throw new AssertionError("Unexpected enum constant " + event);
    }

    private void ignore(@NonNull Event event) {
        // Debug level, unlike error(), for events that are harmless in the current state.
        L.d("Ignoring event", event, "in state", getState());
    }

    private void notifyAbort(final boolean success) {

        L.ie(success, "notifyAbort", success);

        // With no listeners nothing is posted; the log line above is still written.
        if (mActivityDownloadListeners.isEmpty()) return;

        // Posting, rather than calling listeners directly, means callbacks run later on the
        // handler's thread, outside the synchronized block that the state machine holds when it
        // notifies.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // The set is read when the Runnable runs, so a listener added between posting and
                // running also gets this callback.
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onCancelDownload(success);
                }
            }
        });
    }

    private void notifyActivityEnded(final TimeInstant startTime,
                                     final ActivityCloseReason activityCloseReason,
                                     final ActivitySaveState activitySaveState) {

        L.i("notifyActivityEnded", startTime, activityCloseReason, activitySaveState);

        if (mActivityDownloadListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onActivityEnded(startTime, activityCloseReason, activitySaveState);
                }
            }
        });
    }

    private void notifyActivityStarted(final ActivitySummary summary) {

        L.i("notifyActivityStarted", summary);

        if (mActivityDownloadListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onActivityStarted(summary);
                }
            }
        });
    }

    private void notifyDownloadActivity(final ActivitySummary summary,
                                        @NonNull final Activity activity) {

        L.i("notifyDownloadActivity", activity);

        if (mActivityDownloadListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadActivity(summary, activity);
                }
            }
        });
    }

    private void notifyDownloadActivityProgress(final ActivitySummary summary,
                                                final Pair<Integer, Integer> percent) {
        if (mActivityDownloadListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    // first is the current activity's percentage and second the percentage across
                    // all requested activities, as produced by ActivityListHelper.progress.
                    listener.onDownloadActivityProgress(summary, percent.first, percent.second);
                }
            }
        });
    }

    private void notifyEraseActivities(final boolean success) {

        L.ie(success, "notifyEraseActivities", success);

        if (mActivityDownloadListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onEraseActivities(success);
                }
            }
        });
    }

    private void notifyGetActivityFailed(final ActivitySummary summary,
                                         final ActivityDownloadResult failedReason) {

        L.e("notifyGetActivityFailed", summary, failedReason);

        if (mActivityDownloadListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    // One callback per summary; the list-wide failures in ActivityListHelper call
                    // this once for each summary still pending.
                    listener.onDownloadActivityFailed(summary, failedReason);
                }
            }
        });
    }

    private void notifyGetCurrentSummary(final boolean success,
                                         @Nullable final ActivitySummary summary) {

        L.ie(success, "notifyGetCurrentSummary", success, summary);

        if (mActivityDownloadListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onGetCurrentSummary(success, summary);
                }
            }
        });
    }

    private void notifyGetSummaries(@NonNull final List<ActivitySummary> summaries) {

        L.i("notifyGetSummaries", summaries.size());

        if (mActivityDownloadListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    // The list passed here comes from SummaryHelper.build, sorted by start time,
                    // oldest first, and may be empty if the device sent no records.
                    listener.onDownloadSummaries(summaries);
                }
            }
        });
    }

    private void notifyGetSummariesFailed(final ActivityDownloadResult failedReason) {

        L.e("notifyGetSummariesFailed", failedReason);

        if (mActivityDownloadListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadSummariesFailed(failedReason);
                }
            }
        });
    }

    private void notifyGetSummariesProgress(final int percent) {

        L.v("notifyGetSummariesProgress", percent);

        if (mActivityDownloadListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onDownloadSummariesProgress(percent);
                }
            }
        });
    }

    private void notifyStopCurrentActivity(final boolean success,
                                           @Nullable final ActivitySummary summary) {

        L.ie(success, "notifyStopCurrentActivity", success, summary);

        if (mActivityDownloadListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownload.Listener listener : mActivityDownloadListeners) {
                    listener.onStopCurrentActivity(success, summary);
                }
            }
        });
    }

    private boolean releaseExclusiveMode(boolean forDownloadingActivities) {
        return true;
    }

    private boolean requestExclusiveMode(boolean forDownloadingActivities) {
        return true;
    }

    private boolean sendAbortPacket() {
        L.i("sendAbortPacket");
        // Only the write result is returned; the device's answer arrives later as a
        // TXCPR_AbortOperationPacket and is passed to notifyAbort.
        return executeWriteCommand(TXCPR_AbortOperationPacket.encodeRequest(), Packet.Type.TXCPR_AbortOperationPacket).success();
    }

    private boolean sendGetActivityPacket(@NonNull ActivitySummary summary) {
        L.i("sendGetActivityPacket", summary);
        // A false result means the write did not go through; both callers then fail with
        // CONNECTION_ERROR without changing to a wait state for this request.
        return executeWriteCommand(TXCPR_GetActivityPacket.encodeRequest(summary), Packet.Type.TXCPR_GetActivityPacket).success();
    }

    private boolean sendGetDeviceTime() {
        L.i("sendGetDeviceTime");
        return executeWriteCommand(TXCPR_GetDeviceTimePacket.encodeRequest(), Packet.Type.TXCPR_GetDeviceTimePacket).success();
    }

    private void sendGetSummariesPacket() {
        L.i("sendGetSummariesPacket");
        executeWriteCommand(TXCPR_GetSummariesPacket.encodeRequest(), Packet.Type.TXCPR_GetSummariesPacket);
    }

    private boolean sendSetDeviceTime(@NonNull TimeInstant utcTimestamp) {
        L.i("sendSetDeviceTime", utcTimestamp);
        // The success of the write is returned, while the device's reply is only logged when it is
        // processed.
        return executeWriteCommand(TXCPR_SetDeviceTimePacket.encodeRequest(utcTimestamp), Packet.Type.TXCPR_SetDeviceTimePacket).success();
    }

    @NonNull
    private State setState(@NonNull State state) {
        synchronized (mMustLock) {
            // The previous state is returned even when nothing changes, and the poller and helpers
            // are touched only on a real transition.
            State prevState = mMustLock.state;

            if (mMustLock.state != state) {
                mMustLock.state = state;

                L.i("setState", prevState, ">>", state);
                // The logger prefix follows the state, so every later log line shows which state
                // it was written in.
                L.setPrefix(state.toString());

                if (state == State.READY) {
                    // Entering READY ends the timeouts and drops both helpers, which is why the
                    // progress getters report null or -1 afterwards.
                    mPoller.stop();
                    mMustLock.activityHelper = null;
                    mMustLock.summaryHelper = null;
                } else {
                    // Each wait state gets its own timeout window, counted from this transition.
                    mPoller.restart();
                }
            }
            return prevState;
        }
    }

    //--------------------------------------------------------------------------------------------
    // ActivityHelper Class
    //--------------------------------------------------------------------------------------------

    private static class ActivityHelper {
        /**
         * Collects one activity's body bytes in arrival order. The header handler sets totalBytes,
         * the body handler writes each part and advances the sequence counter, and build decodes
         * the bytes once the device signals completion.
         */
        @NonNull
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @NonNull
        final ActivitySummary summary;

        /**
         * Starts at 0 and wraps from 255 to 0; the body handler accepts a part only when its
         * sequence number equals this value.
         */
        int nextExpectedSequenceNumber;
        /**
         * Filled from the header's size field; stays 0 until the header is accepted.
         */
        long totalBytes;

        ActivityHelper(@NonNull ActivitySummary summary) {
            this.summary = summary;
        }

        @Nullable
        Activity build() {
            // Decodes the whole buffer at once against this summary; a null result is reported as
            // DECODING_ERROR by the completion handler.
            return TXCP_Activity.decode(summary, buffer.toByteArray());
        }

        int progress() {
            // Guards the division before the header sets the size: with totalBytes 0 the result is
            // 0 rather than an exception.
            if (totalBytes == 0) {
                return 0;
            }
            // For example 500 bytes received of 2000 gives 500 * 100 / 2000 = 25.
            return (int) ((buffer.size() * 100) / totalBytes);
        }

        void write(@NonNull byte[] data) {
            try {
                buffer.write(data);
            } catch (IOException e) {
                // ByteArrayOutputStream grows in memory, so this IOException path is turned into
                // an AssertionError rather than a download failure.
                throw new AssertionError(e.getMessage());
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // ActivityListHelper Class
    //--------------------------------------------------------------------------------------------

    private class ActivityListHelper {
        /**
         * Holds one ActivityHelper per requested summary in request order; the head is always the
         * activity being fetched, and popHelper removes it when that activity completes. Not
         * static, because failure notices go through the outer instance.
         */
        final List<ActivityHelper> helpers = new ArrayList<>();

        /**
         * The helpers size when the helper was initialised.
         */
        final int initialCount;

        ActivityListHelper(Collection<ActivitySummary> summaries) {
            for (ActivitySummary summary : summaries) {
                this.helpers.add(new ActivityHelper(summary));
            }
            // The READY handler builds this only from a non-empty list, so initialCount is at
            // least 1 and the division in progress() cannot be by zero.
            this.initialCount = helpers.size();
        }

        /**
         * @return the pair <progress-for-the-current-helper, progress-for-the-entire-list>
         */
        public Pair<Integer, Integer> progress() {
            // Reached after the last helper is popped, reporting both values as complete.
            if (helpers.isEmpty()) {
                return new Pair<>(100, 100);
            }
            int numCompleted = initialCount - helpers.size();
            // Integer division: with 3 activities each counts for 33, one completed and the
            // current at 50% gives 1 * 33 + (33 * 50) / 100 = 33 + 16 = 49. Because of the
            // truncation, the total reaches 100 only through the empty-list case.
            int percentEach = 100 / initialCount;
            int progressCurrent = helpers.get(0).progress();
            int progressTotal = (numCompleted * percentEach) + ((percentEach * progressCurrent) / 100);
            return new Pair<>(progressCurrent, progressTotal);
        }

        ActivityHelper currentHelper() {
            return helpers.get(0);
        }

        /**
         * Used after a pop to pick the next summary to request; callers check isDone first, so the
         * list is not empty here.
         */
        ActivitySummary currentSumary() {
            return helpers.get(0).summary;
        }

        boolean isDone() {
            return helpers.size() == 0;
        }

        void notifyGetActivityFailed(ActivityDownloadResult failedReason) {
            // Fails every summary still in the list, including the head; completed activities were
            // already popped and are not reported again.
            for (ActivityHelper helper : helpers) {
                ActivityDownload_Helper.this.notifyGetActivityFailed(helper.summary, failedReason);
            }
        }

        ActivityHelper popHelper() {
            // Removes the head only; the list shrinks by one per completed activity, which is what
            // progress() counts as completed.
            ActivityHelper helper = helpers.get(0);
            helpers.remove(0);
            return helper;
        }
    }

    //--------------------------------------------------------------------------------------------
    // SummaryHelper Class
    //--------------------------------------------------------------------------------------------

    private static class SummaryHelper {
        /**
         * Number of summaries announced in the header; used only as the progress denominator.
         */
        private final int totalToGet;

        /**
         * Collects raw summary records across all body parts; decoded together by build() on
         * completion.
         */
        @NonNull
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        /**
         * Counts body parts written, not bytes or decoded summaries.
         */
        private int writeCount;
        /**
         * Starts at 0 and wraps at 8 bits; advanced by the body handler after each accepted part.
         */
        public int nextExpectedSequenceNumber;

        public SummaryHelper(int totalToGet) {
            this.totalToGet = totalToGet;
        }

        public int progress() {
            // writeCount counts body packets, not bytes, so progress is packets received against
            // the count given in the summaries header. A totalToGet of zero reports 0.
            if (totalToGet == 0) {
                return 0;
            }
            return ((writeCount * 100) / totalToGet);
        }

        @Nullable
        private List<ActivitySummary> build() {
            // An empty buffer yields an empty list rather than null, since 0 bytes passes the
            // length check and skips the loop.
            List<ActivitySummary> sessions = new ArrayList<>();

            Decoder decoder = new Decoder(buffer.toByteArray());

            // Each summary record takes 14 bytes, so the total must be an exact multiple: 42 bytes
            // gives three records, 43 gives null.
            if ((decoder.remaining() % 14) != 0) {
                L.e("build invalid number of bytes", decoder.remaining());
                return null;
            }

            while (decoder.remaining() > 0) {
                // Decodes one record from the decoder's current position.
                ActivitySummary summary = TXCP_Summary.decodeSessionSummaryInfo(0, decoder);
                L.i("build", summary);
                sessions.add(summary);

                // Checked again after each decode, so a decode that consumes other than a whole
                // 14-byte record makes the build fail instead of misreading the records that
                // follow.
                if ((decoder.remaining() % 14) != 0) {
                    L.e("build invalid number of bytes", decoder.remaining());
                    return null;
                }
            }

            // Sorted by start time in milliseconds, oldest first, whatever order the device sent
            // them in.
            Collections.sort(sessions, new Comparator<ActivitySummary>() {
                @Override
                public int compare(ActivitySummary lhs, ActivitySummary rhs) {
                    long lhsStartTimeMs = lhs.getStartTime().asMs();
                    long rhsStartTimeMs = rhs.getStartTime().asMs();
                    // Compares explicitly instead of subtracting, which avoids an int overflow
                    // that a long difference cast to int could produce.
                    return (lhsStartTimeMs > rhsStartTimeMs ? 1 : (lhsStartTimeMs == rhsStartTimeMs ? 0 : -1));
                }
            });

            return sessions;
        }

        public void write(@NonNull byte[] data) {
            try {
                buffer.write(data);
            } catch (IOException e) {
                throw new AssertionError(e.getMessage());
            }

            // Counted only after the bytes are written, so progress reflects parts actually
            // stored.
            ++writeCount;
        }
    }

    //--------------------------------------------------------------------------------------------
    // MustLock Class
    //--------------------------------------------------------------------------------------------

    private static class MustLock {

        /**
         * Only READY when idle; handleEvent dispatches on this value and setState is the only
         * method that changes it.
         */
        @NonNull
        State state = State.READY;

        /**
         * Non-null only in WAIT_SUMMARY_BODY, from the accepted header until setState returns to
         * READY.
         */
        @Nullable
        SummaryHelper summaryHelper;

        /**
         * Non-null only in the two activity wait states, from the accepted request until setState
         * returns to READY.
         */
        @Nullable
        ActivityListHelper activityHelper;

        /**
         * Not cleared on READY; it changes only on current-summary and stop-activity replies.
         */
        @Nullable
        ActivitySummary currentSummary;

    }

    //--------------------------------------------------------------------------------------------
    // Event Enum
    //--------------------------------------------------------------------------------------------

    private enum Event {
        /**
         * req_rsp_* events come from processPacket, user_* from the public methods, timer_tick
         * from the poller, and device_disconnected from onDeviceNotConnected; each State handler
         * has a case for every constant.
         */
        device_disconnected,
        req_rsp_activity_body,
        req_rsp_activity_complete,
        req_rsp_activity_header,
        req_rsp_summaries_body,
        req_rsp_summaries_complete,
        req_rsp_summaries_header,
        timer_tick,
        user_abort,
        user_get_activity,
        user_get_summaries,
    }

    //--------------------------------------------------------------------------------------------
    // State Enum
    //--------------------------------------------------------------------------------------------

    private enum State {
        /**
         * READY is the only idle state; the other four each await one kind of device reply, with
         * their own timeout.
         */
        READY,
        WAIT_ACTIVITY_BODY,
        WAIT_ACTIVITY_HEADER,
        WAIT_SUMMARY_BODY,
        WAIT_SUMMARY_HEADER,
        ;

        /**
         * Both activity states count as downloading, so requests are refused while waiting for a
         * header as well as for the body.
         */
        boolean isDownloadingActivity() {
            return (this == WAIT_ACTIVITY_BODY ||
                    this == WAIT_ACTIVITY_HEADER);
        }

        boolean isDownloadingSummary() {
            return (this == WAIT_SUMMARY_BODY ||
                    this == WAIT_SUMMARY_HEADER);
        }

        boolean isReady() {
            return (this == READY);
        }
    }
}
