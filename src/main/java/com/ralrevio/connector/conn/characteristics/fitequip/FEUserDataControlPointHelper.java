/*
 * Drives request/response exchanges with a fitness-equipment user-data control point over a BLE
 * characteristic: sending user data, reading supported workouts, fetching upload issues and
 * uploading an item in chunks. Each public request, cancel, incoming packet, disconnect and
 * one-second poll becomes an Event, which the current State object handles while the ML lock is
 * held. Only the Ready state starts an exchange. Each other state tracks one outstanding exchange,
 * answers new requests with BUSY, times out by poll count and returns to Ready after reporting.
 * Results and progress are posted to listeners through mCallbackHandler rather than called from
 * inside the locked state handler.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPE_ItemUploadPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPE_Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPE_UploadIssuesPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_ItemUploadPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_RequestSupportedWorkoutPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UploadIssuesPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UserDataInputPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCP_Packet;
import com.ralrevio.connector.util.gymconn.GymConnUserData;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class FEUserDataControlPointHelper extends ControlPointHelper implements FEUserDataControlPoint {
    
    /**
     * Returned for poll and response events. Their only callers, the poller and processPacket,
     * discard the result, so the value is never observed.
     */
    private static final FEResult sDONTCARE = FEResult.SUCCESS;
    
    /**
     * Events fed into State.handleEvent. The *_req and *_cancel events come from the public API,
     * *_rsp and send_item_event come from processPacket, poll comes from mPoller and
     * on_app_disconnect comes from onDeviceNotConnected.
     */
    private static enum Event {
        poll, 
        send_user_data_cancel, send_user_data_rsp, 
        get_supported_workouts_req, get_supported_workouts_rsp, 
        get_issues_req, get_issues_cancel, get_issues_rsp, 
        send_item_req, send_item_cancel, send_item_event, send_item_rsp, 
        send_user_data_req, 
        on_app_disconnect
    }
    
    /**
     * One phase of the exchange; handleEvent is always called with ML held. The varargs carry the
     * event's payload: a Long poll count for poll, the received packet for responses, or the
     * request's own arguments.
     */
    private abstract class State {
        
        @Override
        public abstract String toString();
        
        abstract FEResult handleEvent(Event event, Object...objects);
        
        /**
         * Used for events that are harmless in a state, such as a cancel with nothing matching to
         * cancel; they succeed without any action.
         */
        protected FEResult ignore(Event event) {
            mLogger.v("handleEvent", event, "ignored");
            return FEResult.SUCCESS;
        }
        
        /**
         * Used for events the state has no outstanding request for, such as a response while
         * nothing is pending; the event is logged as an error and reported as FAILED.
         */
        protected FEResult unexpected(Event event) {
            mLogger.e("handleEvent", event, "unexpected");
            return FEResult.FAILED;
        }
        
        /**
         * Used when a new request arrives while another exchange is still pending, since only one
         * exchange runs at a time.
         */
        protected FEResult busy(Event event) {
            mLogger.w("handleEvent", event, "busy");
            return FEResult.BUSY;
        }
        
        /**
         * setState uses this to decide whether to stop or restart the poller; only Ready overrides
         * it to return true.
         */
        boolean isReady() { 
            return false; 
        }
    }
    
    /**
     * Idle state with no exchange pending, so responses and polls are unexpected. Each request is
     * written to the device, and the machine moves to the matching waiting state only if that
     * write succeeds.
     */
    private class State_Ready extends State {
        
        @Override
        public String toString() {
            return "Ready";
        }
        
        @Override
        boolean isReady() {
            return true;
        }
        
        FEResult handleEvent(Event event, Object...objects) {
            switch (event) {
            
            case send_user_data_cancel:
            case get_issues_cancel:
            case send_item_cancel:
                return ignore(event);
            
            case poll:
            case send_user_data_rsp:
            case get_supported_workouts_rsp:
            case get_issues_rsp:
            case send_item_rsp:
            case send_item_event:
                return unexpected(event);
            
            // A failed write leaves the machine in Ready and returns UNABLE_TO_SEND, so the caller
            // can retry at once.
            case get_supported_workouts_req:
                if (sendGetSupportedWorkoutsReq()) {
                    mLogger.i("handleEvent", event, "sendGetSupportedWorkoutsReq OK");
                    setState(new State_GettingSupportedWorkouts());
                    return FEResult.SUCCESS;
                } else {
                    mLogger.e("handleEvent", event, "sendGetSupportedWorkoutsReq FAILED");
                    return FEResult.UNABLE_TO_SEND;
                }
                
            case get_issues_req:
                if (sendGetAllIssuesReq()) {
                    mLogger.i("handleEvent", event, "sendGetAllIssuesReq OK");
                    setState(new State_GettingIssues());
                    return FEResult.SUCCESS;
                } else {
                    mLogger.e("handleEvent", event, "sendGetAllIssuesReq FAILED");
                    return FEResult.UNABLE_TO_SEND;
                }
                
            case send_item_req:
                // objects[0] is the FEUploadItem passed by sendUploadItem; the new state keeps it
                // for chunking and for result callbacks.
                FEUploadItem uploadItem = (FEUploadItem) objects[0];
                if (sendBeginUploadReq(uploadItem)) {
                    mLogger.i("sendUploadItem sendItemUploadPacket OK");
                    setState(new State_UploadingItem(uploadItem));
                    return FEResult.SUCCESS;
                } else {
                    mLogger.e("sendUploadItem sendItemUploadPacket FAILED");
                    return FEResult.UNABLE_TO_SEND;
                }
                
            case send_user_data_req:
                // The order of these casts must match the order in which sendUserData passes its
                // arguments: weight, age, gender, region code.
                Weight userWeight = (Weight) objects[0];
                Integer userAge = (Integer) objects[1];
                GymConnUserData.FEGender userGender = (GymConnUserData.FEGender) objects[2];
                String regionCode = (String) objects[3];
                
                // sendUserDataReq may write several packets; the state changes only when every one
                // of them was written.
                if (sendUserDataReq(userWeight, userAge, userGender, regionCode)) {
                    setState(new State_SendingUserData());
                    return FEResult.SUCCESS;
                } else {
                    return FEResult.UNABLE_TO_SEND;
                }
                
            case on_app_disconnect:
                return ignore(event);
            
            default:
                Logger.assert_(event.name());
                return unexpected(event);
            }
        }
    }
    
    /**
     * Waits for a single supported-workouts response. A response, a timeout or a disconnect each
     * report once to listeners and return the machine to Ready.
     */
    private class State_GettingSupportedWorkouts extends State {

        @Override
        public String toString() {
            return "GettingSupportedWorkouts";
        }

        FEResult handleEvent(Event event, Object...objects) {
            switch (event) {
            
            case send_user_data_cancel:
            case get_issues_cancel:
            case send_item_cancel:
                return ignore(event);

            case poll:
                long pollCount = (Long) objects[0];
                // The poller ticks once a second and nothing in this state resets the count, so
                // the wait ends on the first count above 12.
                if (pollCount > 12) { // 12 sec 
                    mLogger.e("handleEvent", event, "TIMEOUT");
                    notifyGetSupportedWorkouts(FEResult.TIMEOUT, null, null);
                    setState(new State_Ready());
                }
                return sDONTCARE;
                
            case send_user_data_rsp:
            case get_issues_rsp:
            case send_item_rsp:
            case send_item_event:
                return unexpected(event);
            
            case get_supported_workouts_rsp:
                GCUDCPR_RequestSupportedWorkoutPacket packet = (GCUDCPR_RequestSupportedWorkoutPacket) objects[0];
                // Vendor and format list are reported only on success; any other response code
                // reports FAILED with both values null.
                if (packet.getRspCode().success()) {
                    notifyGetSupportedWorkouts(FEResult.SUCCESS, packet.getVendor(), packet.getSupportedWorkouts());
                } else {
                    notifyGetSupportedWorkouts(FEResult.FAILED, null, null);
                }
                setState(new State_Ready());
                return sDONTCARE;
            
            case get_supported_workouts_req:
            case send_user_data_req:
            case get_issues_req:
            case send_item_req:
                return busy(event);
            
            case on_app_disconnect:
                notifyGetSupportedWorkouts(FEResult.DEVICE_CONNECTION_LOST, null, null);
                setState(new State_Ready());
                break;
            }
            
            Logger.assert_(event.name());
            return unexpected(event);
        }
    }
    
    /**
     * Waits for the device's answer to the user data and has the shortest timeout of the states. A
     * user cancel returns to Ready without notifying listeners and without writing anything to the
     * device.
     */
    private class State_SendingUserData extends State {

        @Override
        public String toString() {
            return "SendingUserData";
        }

        @Override
        FEResult handleEvent(Event event, Object... objects) {
            switch (event) {
                
            case send_user_data_cancel:
                mLogger.w("handleEvent", event, "go to ready");
                setState(new State_Ready());
                return FEResult.SUCCESS;
            
            case get_issues_cancel:
            case send_item_cancel:
                return ignore(event);
            
            case poll:
                long pollCount = (Long) objects[0];
                if (pollCount > 3) { // 3 sec 
                    mLogger.e("handleEvent", event, "TIMEOUT");
                    notifySendUserDataResult(FEResult.TIMEOUT);
                    setState(new State_Ready());
                }
                return sDONTCARE;
            
            case send_user_data_rsp:
                GCUDCPR_UserDataInputPacket packet = (GCUDCPR_UserDataInputPacket) objects[0];
                
                // Each finish code maps to one listener result; BAD_CHECKSUM and NONE both become
                // FAILED.
                switch (packet.getFinishCode()) {
                
                case SUCCESS:
                    notifySendUserDataResult(FEResult.SUCCESS);
                    break;
                case BAD_CHECKSUM:
                    notifySendUserDataResult(FEResult.FAILED);
                    break;
                case REJECTED:
                    notifySendUserDataResult(FEResult.REJECTED);
                    break;
                case NONE:
                    notifySendUserDataResult(FEResult.FAILED);
                    break;
                }
                
                setState(new State_Ready());
                return sDONTCARE;
                
            case get_supported_workouts_rsp:
            case get_issues_rsp:     
            case send_item_rsp:
            case send_item_event:
                return unexpected(event);
                
            case get_supported_workouts_req:
            case send_user_data_req:
            case get_issues_req:
            case send_item_req:
                return busy(event);
                
            case on_app_disconnect:
                notifySendUserDataResult(FEResult.DEVICE_CONNECTION_LOST);
                setState(new State_Ready());
                break;
            }
            
            Logger.assert_(event.name());
            return unexpected(event);
        }
    }
    
    /**
     * Collects issues that the device streams one packet per issue until a completion packet
     * arrives.
     */
    private class State_GettingIssues extends State {
        
        /**
         * Issues received so far. This same collection goes to listeners with every final result,
         * including cancel, timeout and disconnect, so listeners receive partial results. Once the
         * state is replaced it gets no more events, so nothing is added afterwards.
         */
        final Array<FEUploadItemIssue> issues = new Array<FEUploadItemIssue>();
        
        @Override
        public String toString() {
            return "GettingIssues"; 
        }
        
        FEResult handleEvent(Event event, Object... objects) {
            switch (event) {
            
            case send_user_data_cancel:
            case send_item_cancel:
                return ignore(event);
            
            // The cancel request is best effort. Its outcome is only logged, and listeners get
            // USER_CANCELED whether or not the write succeeded.
            case get_issues_cancel:
                boolean diduOk = sendCancelGetAllIssuesReq();
                mLogger.ie(diduOk, "handleEvent", event, "sendCancelGetAllIssuesReq", ToString.ok(diduOk));
                notifyGetIssuesResult(FEResult.USER_CANCELED, issues);
                setState(new State_Ready());
                return FEResult.SUCCESS;
                
            case poll:
                long pollCount = (Long) objects[0];
                // The count is not reset as issues arrive, so this limit bounds the whole fetch
                // rather than the gap between two issues.
                if (pollCount > 16) { // 16 sec 
                    mLogger.e("handleEvent", event, "TIMEOUT");
                    notifyGetIssuesResult(FEResult.TIMEOUT, issues);
                    setState(new State_Ready());
                }
                return sDONTCARE;
                
            case send_user_data_rsp:
            case get_supported_workouts_rsp:
                return unexpected(event);
            
            case get_issues_rsp:
                GCUDCPE_UploadIssuesPacket packet = (GCUDCPE_UploadIssuesPacket) objects[0];
                
                // An ISSUE packet keeps the state and reports only the running count, and one
                // carrying no issue is skipped. COMPLETE_FAIL and COMPLETE_SUCCESS end the fetch.
                switch (packet.getUploadIssuesPacketType()) {
                
                case ISSUE:
                    FEUploadItemIssue uploadItemIssue = packet.getUploadItemIssue();
                    if (uploadItemIssue != null) {
                        issues.add(uploadItemIssue);
                        notifyGetIssuesProgress(issues.size());
                    } else {
                        Logger.assert_("UploadIssuesPacketType type ISSUE had null issue");
                    }
                    break;
                    
                case COMPLETE_FAIL:
                    mLogger.e("handleEvent", event, packet.getUploadIssuesPacketType());
                    notifyGetIssuesResult(FEResult.FAILED, issues);
                    setState(new State_Ready());
                    break;
                    
                case COMPLETE_SUCCESS:
                    mLogger.i("handleEvent", event, packet.getUploadIssuesPacketType());
                    notifyGetIssuesResult(FEResult.SUCCESS, issues);
                    setState(new State_Ready());
                    break;
                }
                
                return sDONTCARE;
                
            case get_supported_workouts_req:
            case send_user_data_req:
            case get_issues_req:
            case send_item_req:
                return busy(event);
            
            case send_item_rsp:
                break;
                
            case send_item_event:
                break;
                
            case on_app_disconnect:
                notifyGetIssuesResult(FEResult.DEVICE_CONNECTION_LOST, issues);
                setState(new State_Ready());
                break;
            }
            
            Logger.assert_(event.name());
            return unexpected(event);
        }
    }
    
    /**
     * Uploads one item in three steps: BEGIN_UPLOAD ack, then one chunk per acknowledged chunk,
     * then FINISH_UPLOAD ack. Each ack's response code and upload error code are checked, along
     * with its item type or sequence number, before the next step is taken.
     */
    private class State_UploadingItem extends State {
        private final FEUploadItem uploadItem;
        
        /**
         * Sequence number of the chunk currently awaiting acknowledgment. It is 0 for the first
         * chunk.
         */
        private int chunkSequenceNumber = 0;
        /**
         * Size of the chunk in flight. It is added to bytesSent only when an ack with the matching
         * sequence number arrives, so a chunk that was never acknowledged never counts as sent.
         */
        private int bytesSentInLastChunk = 0;
        /**
         * Number of upload bytes already acknowledged, which is also the offset at which the next
         * chunk starts.
         */
        private int bytesSent = 0;
        
        public State_UploadingItem(FEUploadItem uploadItem) {
            this.uploadItem = uploadItem;
        }

        @Override
        public String toString() {
            return "UploadingItem"; 
        }
        
        FEResult handleEvent(Event event, Object... objects) {
            switch (event) {
            
            case send_user_data_cancel:
            case get_issues_cancel:
                return ignore(event);
            
            case send_item_cancel:
                boolean diduOk = sendCancelUploadItemReq();
                mLogger.ie(diduOk, "handleEvent", event, "sendCancelUploadItemReq", ToString.ok(diduOk));
                notifySendUploadItemResult(FEResult.USER_CANCELED, uploadItem);
                setState(new State_Ready());
                return FEResult.SUCCESS;
                
            case poll:
                long pollCount = (Long) objects[0];
                // The count is reset after each acknowledged step, so 16 seconds bound each wait
                // for an ack rather than the whole upload. Between acks, every third count asks
                // the device for its processing status, and the reply arrives as
                // REQUEST_UPLOAD_PROCESSING_STATUS.
                if (pollCount > 16) { // 16 sec 
                    mLogger.e("handleEvent", event, "TIMEOUT");
                    notifySendUploadItemResult(FEResult.TIMEOUT, uploadItem);
                    setState(new State_Ready());
                } else if ((pollCount % 3) == 0) {
                    sendGetUploadProcessingStatus();
                }
                return sDONTCARE;
                
            case send_user_data_rsp:
            case get_supported_workouts_rsp:
            case get_issues_rsp:
                return unexpected(event);
                
            case send_item_rsp:
                GCUDCPR_ItemUploadPacket itemUploadPacket = (GCUDCPR_ItemUploadPacket) objects[0];
                GCUDCPR_Packet.GCUDCP_RspCode gcudcpr_rspCode = itemUploadPacket.getRspCode();
                GCUDCP_Packet.GCUDCP_OpCode gcudcp_opCode = itemUploadPacket.getOpCode();
                
                // The echoed op code tells which of our requests this ack answers. In all three
                // upload steps, a bad response code or any upload error code fails the upload.
                switch (gcudcp_opCode) {
                
                case BEGIN_UPLOAD:
                    if (!gcudcpr_rspCode.success()) {
                        mLogger.e("handleEvent", event, "rspCode", gcudcpr_rspCode);
                        notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                        setState(new State_Ready());
                    } else {
                        GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode errorCode = itemUploadPacket.getError();
                        
                        if (errorCode != GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode.NONE) {
                            mLogger.e("handleEvent", event, "errorCode", errorCode);
                            notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                            setState(new State_Ready());
                        } else {
                            FEItemType actual = itemUploadPacket.getItemType();
                            FEItemType expected = uploadItem.getItemType();
                            if (actual != expected) {
                                mLogger.e("handleEvent", errorCode, "itemType mismatch actual=" + actual, "expected=" + expected);
                                notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                setState(new State_Ready());
                            } else {
                                // The device accepted the begin request, so the first chunk is
                                // sent, or the finish request if the data is empty, and the
                                // timeout count restarts.
                                if (sendNextUploadChunk()) {
                                    mLogger.i("handleEvent", event, "OK");
                                    mPoller.resetPollCount();
                                } else {
                                    mLogger.e("handleEvent", event, "sendNextUploadChunk FAILED");
                                    notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                    setState(new State_Ready());
                                }
                            }
                        }
                    }
                    break;
                    
                case SEND_UPLOAD_CHUNK:                    
                    if (!gcudcpr_rspCode.success()) {
                        mLogger.e("handleEvent", event, "rspCode", gcudcpr_rspCode);
                        notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                        setState(new State_Ready());
                    } else {
                        GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode errorCode = itemUploadPacket.getError();
                        
                        if (errorCode != GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode.NONE) {
                            mLogger.e("handleEvent", event, "errorCode", errorCode);
                            notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                            setState(new State_Ready());
                        } else {
                            // The ack must echo the sequence number of the chunk in flight. Only
                            // then is that chunk counted and the next one sent.
                            int actual = itemUploadPacket.getSeqNumber();
                            int expected = chunkSequenceNumber;
                            
                            if (actual != expected) {
                                mLogger.e("handleEvent", errorCode, "sequence number mismatch actual=" + actual, "expected=" + chunkSequenceNumber);
                                notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                setState(new State_Ready());
                            } else {
                                ++chunkSequenceNumber;
                                bytesSent += bytesSentInLastChunk;
                                bytesSentInLastChunk = 0;
                                
                                if (sendNextUploadChunk()) {
                                    mLogger.i("handleEvent", event, "OK");
                                    mPoller.resetPollCount();
                                    // Progress is acknowledged bytes over total bytes. Example: 45
                                    // bytes go out as 18, 18 and 9, and the acks report 40, 80 and
                                    // 100 percent; the ack for the last chunk also triggers the
                                    // finish request.
                                    notifySendUploadItemProgress((int) (bytesSent * 100.0 / uploadItem.getUploadData().length));
                                } else {
                                    mLogger.e("handleEvent", event, "sendNextUploadChunk FAILED");
                                    notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                    setState(new State_Ready());
                                }
                            }
                        
                        }
                    } 
                    break;
                    
                case FINISH_UPLOAD:
                    if (!gcudcpr_rspCode.success()) {
                        mLogger.e("handleEvent", event, "rspCode", gcudcpr_rspCode);
                        notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                        setState(new State_Ready());
                    } else {
                        GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode errorCode = itemUploadPacket.getError();
                        
                        if (errorCode != GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode.NONE) {
                            mLogger.e("handleEvent", event, "errorCode", errorCode);
                            notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                            setState(new State_Ready());
                        } else {
                            FEItemType actual = itemUploadPacket.getItemType();
                            FEItemType expected = uploadItem.getItemType();
                            if (actual != expected) {
                                mLogger.e("handleEvent", errorCode, "itemType mismatch actual=" + actual, "expected=" + expected);
                                notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                setState(new State_Ready());
                            } else {
                                // Only a FINISH_UPLOAD ack with a success code, no upload error
                                // and the expected item type completes the upload with SUCCESS.
                                notifySendUploadItemResult(FEResult.SUCCESS, uploadItem);
                                mLogger.i("handleEvent", event, "SUCCESS");
                                setState(new State_Ready());
                            }
                        }
                    }
                    break;
                    
                case REQUEST_UPLOAD_PROCESSING_STATUS:
                    // This is the reply to the status request sent from the poll branch. Its value
                    // is forwarded as it stands, and notifySendUploadItemProgress drops it if it
                    // lies outside 0 to 100.
                    int progress = itemUploadPacket.getProcessingProgress();
                    notifySendUploadItemProgress(progress);
                    break;
                
                // Op codes that belong to other exchanges, or to cancel, are logged and otherwise
                // ignored.
                case NONE:
                case UPDATE_USER_INFO:
                case REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS:
                case CANCEL_UPLOAD:
                case BEGIN_UPLOAD_ISSUES_FETCH:
                case CANCEL_UPLOAD_ISSUES_FETCH:
                    mLogger.v("handleEvent", event, "ignoring", gcudcp_opCode);
                    break;

                default:
                    break;
                }
                
                return sDONTCARE;
                
            // Unsolicited upload events from the device are reported to listeners. An upload error
            // ends the upload; the other branches do not change the state.
            case send_item_event:
                GCUDCPE_ItemUploadPacket itemUploadEventPacket = (GCUDCPE_ItemUploadPacket) objects[0];
                GCUDCPE_Packet.GCUDCP_EventCode eventCode = itemUploadEventPacket.getEventCode();
                
                switch (eventCode) {
                
                // Progress pushed by the device passes the same 0 to 100 check as progress
                // computed from chunks.
                case UPLOAD_ITEM_PROCESSING_PROGRESS:
                    int uploadProgress = itemUploadEventPacket.getUploadProgress();
                    notifySendUploadItemProgress(uploadProgress);
                    break;

                case UPLOAD_PROCESSING_FINISHED:
                    notifySendUploadItemResult(FEResult.SUCCESS, uploadItem);
                    break;
                
                case UPLOAD_ERROR:
                    notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                    setState(new State_Ready());
                    break;
                    
                default:
                    mLogger.e("handleEvent", event, "unexpected eventCode", eventCode);
                    break;
                }
                
                return sDONTCARE;
                
            case get_supported_workouts_req:
            case send_user_data_req:
            case get_issues_req:
            case send_item_req:
                return busy(event);
                
            case on_app_disconnect:
                notifySendUploadItemResult(FEResult.DEVICE_CONNECTION_LOST, uploadItem);
                setState(new State_Ready());
                return sDONTCARE;
            }
            
            Logger.assert_(event.name());
            return unexpected(event);
        }

        /**
         * Sends whatever follows the acknowledged bytes: a chunk starting at bytesSent, or the
         * finish request once all bytes are acknowledged. It returns false when the write fails,
         * and each caller then fails the upload.
         */
        private boolean sendNextUploadChunk() {
            int bytesRemaining = uploadItem.getUploadData().length - bytesSent;
            if (bytesRemaining < 0) {
                mLogger.e("sendNextUploadChunk invalid bytesRemaining", bytesRemaining);
                return false;
            }
            
            // Empty upload data reaches this point straight from the BEGIN_UPLOAD ack, so such an
            // item is begun and finished without any chunk.
            if (bytesRemaining == 0) {
                if (sendFinishMessage(uploadItem)) {
                    mLogger.i("sendNextUploadChunk sendFinishMessage OK");
                    return true;
                } else {
                    mLogger.e("sendNextUploadChunk sendFinishMessage FAILED");
                    return false;
                }
            } else {
                // At most 18 bytes of upload data per chunk
                bytesSentInLastChunk = Math.min(bytesRemaining, 18);
                // Example: with 45 bytes and bytesSent at 36, bytesRemaining is 9, so bytes 36 to
                // 44 go out under the current chunkSequenceNumber.
                byte[] chunk = Arrays.copyOfRange(uploadItem.getUploadData(), bytesSent, bytesSent + bytesSentInLastChunk);
                return executeWriteCommand(GCUDCPR_ItemUploadPacket.encodeSendChunkReq(chunkSequenceNumber, chunk), Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
            }
        }
    }

    /**
     * Holds the mutable data shared by API calls, packet handling and the poller; the ML instance
     * is also the monitor that every access synchronizes on.
     */
    private class MustLock {
        State state = new State_Ready();
        /**
         * Counter behind the ids passed to executeWriteCommand; nextPacketId reads and advances
         * it.
         */
        int packetId = 0;
    }
    
    private final Logger mLogger = new Logger("FEUserDataControlPointHelper");

    private final FEUserDataControlPointHelper.MustLock ML = new MustLock();
    
    /**
     * Copy-on-write, so listeners can be added or removed while a posted callback is iterating the
     * set.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();
    
    /**
     * Polls the current state once a second while it is not ready.
     */
    private final Poller mPoller = new Poller(1000, "FEUserDataControlPointHelper") {
        
        @Override 
        protected void onPoll() {
            // The poll runs under ML like every other event, so a timeout cannot interleave with a
            // response being handled. It logs every fifth count and passes the count as a Long for
            // the states' poll branches.
            synchronized (ML) {
                long count = getPollCountSec();
                if ((count % 5) == 0) {
                    mLogger.v("onPoll");
                }
                ML.state.handleEvent(Event.poll, count);
            }
        }
    };
    
    public FEUserDataControlPointHelper(Observer observer, BTLECharacteristic.Type characteristicType) {
        super(observer, characteristicType);
        // Entering Ready through setState leaves the poller stopped from the start.
        setState(new State_Ready());
    }
    
    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }
    
    @Override
    public void cancelGetIssues() {
        mLogger.i("cancelGetAllIssues");
        // A cancel acts only in the state it belongs to and is ignored elsewhere; the state's
        // result is not returned to the caller.
        synchronized (ML) {
            ML.state.handleEvent(Event.get_issues_cancel);
        }
    }
    
    @Override
    public void cancelSendUploadItem() {
        mLogger.i("cancelUploadItem");
        synchronized (ML) {
            ML.state.handleEvent(Event.send_item_cancel);
        }
    }
    
    @Override
    public void cancelSendUserData() {
        mLogger.i("cancelUserDataUpload");
        synchronized (ML) {
            ML.state.handleEvent(Event.send_user_data_cancel);
        }
    }
    
    @Override
    public void processPacket(com.ralrevio.connector.packets.Packet packet) {
        // Each known packet type is routed to its event under ML. The user-info-in-effect packet
        // bypasses the state machine and is reported in any state, and all other types are
        // dropped.
        final Packet.Type type = packet.getType();
        
        switch (type) {
        
        case GCUDCPR_UserDataInputPacket:
            synchronized (ML) {
                ML.state.handleEvent(Event.send_user_data_rsp, packet);
            }
            break;
        
        case GCUDCPR_RequestSupportedWorkoutPacket:
            synchronized (ML) {
                ML.state.handleEvent(Event.get_supported_workouts_rsp, packet);
            }
            break;
        
        case GCUDCPE_UserInfoInEffectPacket:
            notifyUserDataInEffect();
            break;
            
        case GCUDCPE_UploadIssuesPacket:
            synchronized (ML) {
                ML.state.handleEvent(Event.get_issues_rsp, packet);
            }
            break;
            
        case GCUDCPR_ItemUploadPacket:
            synchronized (ML) {
                ML.state.handleEvent(Event.send_item_rsp, packet);
            }
            break;
            
        case GCUDCPE_ItemUploadPacket:
            synchronized (ML) {
                ML.state.handleEvent(Event.send_item_event, packet);
            }
            break;
            
        default:
            break;
        }
    }
    
    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }
    
    @Override
    public FEResult sendGetIssues() {
        mLogger.i("sendGetIssues");
        // Returns the state's answer: SUCCESS if the request was written, UNABLE_TO_SEND if the
        // write failed, or BUSY while another exchange is pending.
        synchronized (ML) {
            return ML.state.handleEvent(Event.get_issues_req);
        }
    }
    
    @Override
    public FEResult sendGetSupportedWorkouts() {
        mLogger.i("sendGetSupportedWorkouts");
        synchronized (ML) {
            return ML.state.handleEvent(Event.get_supported_workouts_req);
        }
    }
    
    @Override
    public FEResult sendUploadItem(FEUploadItem uploadItem) {
        mLogger.i("sendUploadItem", uploadItem);
        // Same possible results as sendGetIssues. The item travels as objects[0] into State_Ready.
        synchronized (ML) {
            return ML.state.handleEvent(Event.send_item_req, uploadItem);
        }
    }

    @Override
    public FEResult sendUserData(Weight userWeight, Integer userAge, GymConnUserData.FEGender userGender, String regionCode) {
        mLogger.i("sendUserData", userWeight, userAge, userGender, regionCode);
        synchronized (ML) {
            // The four values are passed as varargs in the order that State_Ready reads them back.
            return ML.state.handleEvent(Event.send_user_data_req, userWeight, userAge, userGender, regionCode);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }
    
    @Override
    protected void onDeviceConnected() {
        // Registers the capability after the base class has handled the connection.
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.FEUserDataControlPoint);
    }
    
    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        // Ends any pending exchange with DEVICE_CONNECTION_LOST and returns to Ready; in Ready the
        // event is ignored.
        synchronized (ML) {
            ML.state.handleEvent(Event.on_app_disconnect);
        }
    }

    private int nextPacketId() {
        synchronized (ML) {
            // Yields ids from 0 to 1000 and then wraps: after 1000 is returned the counter holds
            // 1001, which the next call resets to 0. State handlers already hold ML when they call
            // this, and Java monitors are reentrant.
            if (ML.packetId > 1000) {
                ML.packetId = 0;
            }
            return ML.packetId++;
        }
    }
    
    private void notifyGetIssuesProgress(final int issueCount) {
        mLogger.i("notifyGetIssuesProgress", issueCount);
        // Each notifier returns early when there are no listeners. Otherwise it posts one Runnable
        // to mCallbackHandler, so listener code runs as a posted task and not inside the locked
        // state handler.
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onGetIssuesProgress(issueCount);
                }
            }
        });
    }
    
    private void notifyGetIssuesResult(final FEResult result, final Collection<FEUploadItemIssue> issues) {
        // issues is the collection owned by State_GettingIssues. Listeners read it later, after
        // that state has stopped adding to it.
        mLogger.i("notifyGetIssuesResult", result, issues.size());
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onGetIssuesResult(result, issues);
                }
            }
        });
    }
    
    private void notifyGetSupportedWorkouts(final FEResult result, final FEVendor vendor, final List<Integer> supportedFormats) {
        mLogger.i("notifyGetSupportedWorkouts", result, vendor);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onGetSupportedWorkoutsResult(result, vendor, supportedFormats);
                }
            }
        });
    }
    
    private void notifySendUploadItemResult(final FEResult result, final FEUploadItem uploadItem) {
        mLogger.i("notifySendUploadItemResult", result, uploadItem);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onSendUploadItemResult(result, uploadItem);
                }
            }
        });
    }
    
    private void notifySendUploadItemProgress(final int progressPercent) {
        // Rejects values outside 0 to 100 percent, both for progress computed from chunks and for
        // progress reported by the device.
        if (progressPercent < 0 || progressPercent > 100) {
            mLogger.e("notifySendUploadItemProgress invalid progressPercent", progressPercent);
            return;
        }
        
        mLogger.v("notifySendUploadItemProgress", progressPercent);
        
        if (mListeners.isEmpty()) 
            return;
        
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onSendUploadItemProgress(progressPercent);
                }
            }
        });
    } 
    
    private void notifySendUserDataResult(final FEResult result) {
        mLogger.i("notifySendUserDataResult", result);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onSendUserDataResult(result);
                }
            }
        });
    }
    
    private void notifyUserDataInEffect() {
        mLogger.i("notifyUserDataInEffect");
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onUserDataInEffect();
                }
            }
        });
    }
    
    private boolean sendBeginUploadReq(FEUploadItem uploadItem) {
        // Writes the BEGIN_UPLOAD request; the device's ack drives the rest of the upload in
        // State_UploadingItem.
        mLogger.i("sendBeginUploadReq", uploadItem);
        return executeWriteCommand(GCUDCPR_ItemUploadPacket.encodeBeginUploadReq(uploadItem), 
                Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
    }
    
    private boolean sendCancelGetAllIssuesReq() {
        mLogger.i("sendCancelGetAllIssuesReq");
        return executeWriteCommand(GCUDCPR_UploadIssuesPacket.encodeCancelReq(), 
                Packet.Type.GCUDCPR_UploadIssuesPacket, nextPacketId()).success();
    }
    
    private boolean sendCancelUploadItemReq() {
        mLogger.i("sendCancelUploadItemReq");
        return executeWriteCommand(GCUDCPR_ItemUploadPacket.encodeCancelReq(), 
                Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
    }
    
    private boolean sendFinishMessage(FEUploadItem uploadItem) {
        mLogger.i("sendFinishMessage");
        return executeWriteCommand(GCUDCPR_ItemUploadPacket.encodeFinishUploadReq(uploadItem), 
                Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
    }
    
    private boolean sendGetAllIssuesReq() {
        mLogger.i("sendGetAllIssuesReq");
        return executeWriteCommand(GCUDCPR_UploadIssuesPacket.encodeGetAllIssuesReq(), 
                Packet.Type.GCUDCPR_UploadIssuesPacket, nextPacketId()).success();
    }
    
    private boolean sendGetSupportedWorkoutsReq() {
        mLogger.i("sendGetSupportedWorkoutsReq");
        return executeWriteCommand(GCUDCPR_RequestSupportedWorkoutPacket.encodeReq(), 
                Packet.Type.GCUDCPR_RequestSupportedWorkoutPacket).success();
    }

    private boolean sendGetUploadProcessingStatus() {
        // Called from the poll branch while uploading. Its result is not checked there, so after a
        // failed write the request is simply sent again on a later third count.
        mLogger.i("sendGetUploadProcessingStatus");
        return executeWriteCommand(GCUDCPR_ItemUploadPacket.encodeGetUploadProcessingStatusReq(), 
                Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
    }
    
    private boolean sendUserDataReq(Weight userWeight, Integer userAge, GymConnUserData.FEGender userGender, String regionCode) {
        // encodeRequest may split the data into several packets. They are written in order and the
        // first failed write stops the loop, so earlier packets may already be on the device; no
        // packets at all also counts as failure.
        Array<byte[]> packets = GCUDCPR_UserDataInputPacket.encodeRequest(userWeight, userAge, userGender, regionCode);
        
        if (packets.isEmpty()) {
            mLogger.e("sendUserDataReq no packets");
            return false;
        }
        
        for (byte[] packet : packets) {
            if (!executeWriteCommand(packet, Packet.Type.GCUDCPR_UserDataInputPacket).success()) {
                return false;
            }
        }

        return true;
    }
    
    private void setState(State state) {
        // Every state change goes through here. It swaps the state under ML, prefixes later log
        // lines with the new state's name, and stops the poller in Ready or restarts it in any
        // waiting state, so polls run only while an exchange is pending.
        synchronized (ML) {
            mLogger.i("setState", ML.state, "to", state);
            ML.state = state;
            mLogger.setPrefix(state.toString());
            if (ML.state.isReady()) {
                mPoller.stop();
            } else {
                mPoller.restart();
            }
        }
    }

}
