/*
 * Decodes the body of the three item-upload events after the event byte has already been consumed,
 * keeping only the values that event carries. The event code passed in decides what is read: one
 * byte for an error code, one byte for a progress value, or two bytes for the issue counts. The
 * other event codes are rejected. Values an event does not carry stay at -1 or null, so a reader
 * checks getEventCode before trusting a getter.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.common.codecs.Decoder;

public class GCUDCPE_ItemUploadPacket extends GCUDCPE_Packet {
    private final GCUDCP_EventCode eventCode;
    private final GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode errorCode;
    private final int numFatalIssues;
    private final int numWarningIssues;

    private final int uploadProgress;

    public GCUDCPE_ItemUploadPacket(final Decoder decoder, GCUDCP_EventCode eventCode) throws PacketDecodingError {
        super(Type.GCUDCPE_ItemUploadPacket);

        this.eventCode = eventCode;

        // -1 and null mark fields the event does not carry; for example, an
        // UPLOAD_ITEM_PROCESSING_PROGRESS event leaves both issue counts at -1 and the error code
        // null.
        GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode errorCode = null;
        int numFatalIssues = -1;
        int numWarningIssues = -1;
        int uploadProgress = -1;

        switch (eventCode) {
            case NONE:
            case USER_INFO_IN_EFFECT_EVENT:
            case UPLOAD_ISSUE_FETCHED:
            case UPLOAD_ISSUE_FETCHING_COMPLETE:
                throw new PacketDecodingError("GCUDCPE_ItemUploadPacket unexpected opCode " + this.eventCode);

            case UPLOAD_ERROR:
                // An error byte with no matching GCUDCP_UploadErrorCode fails the whole packet
                // instead of yielding a null error code.
                final int errCode = decoder.uint8();
                errorCode = GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode.fromCode(errCode);
                if (errorCode == null) {
                    throw new PacketDecodingError("GCUDCPE_ItemUploadPacket invalid GCUDCP_UploadErrorCode " + errCode);
                } else {
                    break;
                }
            case UPLOAD_ITEM_PROCESSING_PROGRESS:
                uploadProgress = decoder.uint8();
                break;
            case UPLOAD_PROCESSING_FINISHED:
                // The fatal count is read first and the warning count second, so swapping these
                // reads would swap the two totals.
                numFatalIssues = decoder.uint8();
                numWarningIssues = decoder.uint8();
                break;
            default:
                break;
        }

        this.errorCode = errorCode;
        this.numFatalIssues = numFatalIssues;
        this.numWarningIssues = numWarningIssues;
        this.uploadProgress = uploadProgress;
    }

    public GCUDCP_EventCode getEventCode() {
        return eventCode;
    }

    public GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode getErrorCode() {
        return errorCode;
    }

    public int getNumFatalIssues() {
        return numFatalIssues;
    }

    public int getNumWarningIssues() {
        return numWarningIssues;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }
}
