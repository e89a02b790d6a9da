/*
 * Decodes the two upload-issue events: one carries a single issue reported by the device, and the
 * other ends the issue fetch with a success or failure status. For an issue, the index byte is
 * read here, and the rest of the buffer is copied and parsed by the nested UploadIssue.
 * UploadIssue maps the raw type, level and optional additional-info codes onto the
 * FEUserDataControlPoint types and rejects any code it cannot map. The packet type tells which
 * case applies: ISSUE comes with an index and an issue, while the two COMPLETE types come with
 * index -1 and a null issue.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;

public class GCUDCPE_UploadIssuesPacket extends GCUDCPE_Packet {

    private final GCUDCP_EventCode eventCode;
    /**
     * Stays -1 unless the event is UPLOAD_ISSUE_FETCHED.
     */
    private final int mIssueIndex;

    /**
     * ISSUE for a fetched issue; for the fetch-complete event it is only ever COMPLETE_SUCCESS or
     * COMPLETE_FAIL, because the decoder refuses ISSUE there.
     */
    private final UploadIssuesPacketType mUploadIssuesPacketType;

    private final FEUserDataControlPoint.FEUploadItemIssue mFEUploadItemIssue;

    public GCUDCPE_UploadIssuesPacket(final Decoder decoder, GCUDCP_EventCode eventCode) throws PacketDecodingError {
        super(Type.GCUDCPE_UploadIssuesPacket);

        this.eventCode = eventCode;

        UploadIssuesPacketType uploadIssuesPacketType = null;
        int issueIndex = -1;
        FEUserDataControlPoint.FEUploadItemIssue fEUploadItemIssue = null;

        // Event codes that belong to the other packet classes throw, so the dispatcher and this
        // constructor must agree on which codes are sent here.
        switch (eventCode) {
            case NONE:
            case USER_INFO_IN_EFFECT_EVENT:
            case UPLOAD_ERROR:
            case UPLOAD_PROCESSING_FINISHED:
            case UPLOAD_ITEM_PROCESSING_PROGRESS:
                throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket unexpected eventCode " + eventCode);

            case UPLOAD_ISSUE_FETCHED:
                // Issue index followed by the issue payload
                final int issueIndex1 = decoder.uint8();
                issueIndex = issueIndex1;

                // Everything after the index byte belongs to the issue, so it is copied into a
                // separate buffer and UploadIssue parses it with its own Decoder starting at
                // offset zero.
                byte[] data = decoder.copyRemaining();
                fEUploadItemIssue = new UploadIssue(data);
                uploadIssuesPacketType = UploadIssuesPacketType.ISSUE;
                break;

            case UPLOAD_ISSUE_FETCHING_COMPLETE:

                // The status byte 0 maps to COMPLETE_SUCCESS and 1 to COMPLETE_FAIL; 2 maps to
                // ISSUE and is refused like an unknown code, because a completion cannot itself be
                // an issue.
                final int uploadIssuesPacketTypeI = decoder.uint8();

                uploadIssuesPacketType = UploadIssuesPacketType.fromCode(uploadIssuesPacketTypeI);

                if (uploadIssuesPacketType == null || uploadIssuesPacketType == UploadIssuesPacketType.ISSUE) {
                    throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket invalid fetchErrorCode " + uploadIssuesPacketTypeI);
                }
                break;
        }

        this.mIssueIndex = issueIndex;
        this.mUploadIssuesPacketType = uploadIssuesPacketType;
        this.mFEUploadItemIssue = fEUploadItemIssue;
    }

    public GCUDCP_EventCode getEventCode() {
        return eventCode;
    }

    public int getIssueIndex() {
        return mIssueIndex;
    }

    public UploadIssuesPacketType getUploadIssuesPacketType() {
        return mUploadIssuesPacketType;
    }

    /**
     * Get the UPLOAD ISSUE packet data.
     *
     * @return a UPLOAD ISSUE packet [NULL if packet type is COMPLETE_SUCCESS or COMPLETE_FAIL]
     */

    public FEUserDataControlPoint.FEUploadItemIssue getUploadItemIssue() {
        return mFEUploadItemIssue;
    }

    /**
     * Maps the level byte: 0 gives WARNING, 1 gives FATAL, and anything else gives null, which
     * UploadIssue turns into a decoding error.
     */
    private static FEUserDataControlPoint.FEIssueLevel decodeFEIssueLevel(final int issueLevelCode) {
        switch (issueLevelCode) {
            case 0:
                return FEUserDataControlPoint.FEIssueLevel.WARNING;
            case 1:
                return FEUserDataControlPoint.FEIssueLevel.FATAL;
        }
        return null;
    }

    /**
     * @return the {@link FEUserDataControlPoint.FEUploadIssueType} or null if the code is not recognised or unknown
     */
    private static FEUserDataControlPoint.FEUploadIssueType decodeUploadIssueType(int uploadIssueTypeCode) {
        // Codes are grouped in the same ranges UploadIssue uses for the simple type (1..10,
        // 11..20, 21..30, 31..50, 51..60). Codes inside a range but not listed here, such as 3 or
        // 14, return null, and the issue is rejected before any range is applied.
        switch (uploadIssueTypeCode) {
            case 0:
                return FEUserDataControlPoint.FEUploadIssueType.NO_ISSUE;
            case 1:
                return FEUserDataControlPoint.FEUploadIssueType.UNEXPECTED_OR_NOT_PERMITTED;
            case 2:
                return FEUserDataControlPoint.FEUploadIssueType.ITEM_NOT_PERMITTED;
            case 11:
                return FEUserDataControlPoint.FEUploadIssueType.MISSING_ITEM;
            case 12:
                return FEUserDataControlPoint.FEUploadIssueType.UNTERMINATED_ITEM_OR_ARRAY;
            case 13:
                return FEUserDataControlPoint.FEUploadIssueType.REQUIRED_ITEM_MISSING;
            case 21:
                return FEUserDataControlPoint.FEUploadIssueType.UNRECOGNIZED_PARAMETER_OR_SYNTAX;
            case 22:
                return FEUserDataControlPoint.FEUploadIssueType.UNRECOGNIZED_PARAMETER;
            case 23:
                return FEUserDataControlPoint.FEUploadIssueType.UNRECOGNIZED_SYNTAX;
            case 24:
                return FEUserDataControlPoint.FEUploadIssueType.UNRECOGNIZED_UNABLE_TO_PARSE_VALUE;
            case 31:
                return FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE;
            case 32:
                return FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_MUST_NOT_BE_ZERO;
            case 33:
                return FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_MUST_NOT_BE_NULL;
            case 34:
                return FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_MUST_BE_INTEGER;
            case 35:
                return FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_MUST_BE_POSITIVE_INTEGER;
            case 36:
                return FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_MUST_BE_NUMBER;
            case 37:
                return FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_MUST_BE_POSITIVE_NUMBER;
            case 38:
                return FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_MUST_BE_ASCII_STRING;
            case 39:
                return FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_UTF8_STRING;
            case 40:
                return FEUserDataControlPoint.FEUploadIssueType.INVALID_VALUE_OUT_OF_RANGE;
            case 51:
                return FEUserDataControlPoint.FEUploadIssueType.INVALID_LENGTH_OR_COUNT;
            case 52:
                return FEUserDataControlPoint.FEUploadIssueType.INVALID_LENGTH_OR_COUNT_FOR_ARRAY;
            case 53:
                return FEUserDataControlPoint.FEUploadIssueType.INVALID_LENGTH_OR_COUNT_FOR_STRING;
        }
        return null;
    }

    private static FEUserDataControlPoint.FEUploadIssueTypeSimple decodeUploadIssueTypeSimple(int uploadIssueTypeCode) {
        switch (uploadIssueTypeCode) {
            case 0:
                return FEUserDataControlPoint.FEUploadIssueTypeSimple.NO_ISSUE;
            case 1:
                return FEUserDataControlPoint.FEUploadIssueTypeSimple.UNEXPECTED_NOT_PERMITTED;
            case 11:
                return FEUserDataControlPoint.FEUploadIssueTypeSimple.MISSING_ITEM;
            case 21:
                return FEUserDataControlPoint.FEUploadIssueTypeSimple.UNRECOGNIZED_PARAMETER_OR_SYNTAX;
            case 31:
                return FEUserDataControlPoint.FEUploadIssueTypeSimple.INVALID_VALUE;
            case 51:
                return FEUserDataControlPoint.FEUploadIssueTypeSimple.INVALID_LENGTH_OR_COUNT;
        }
        return null;
    }

    /**
     * Status of the fetch-complete event; ISSUE is never accepted from the wire and is set
     * directly for a fetched issue.
     */
    public enum UploadIssuesPacketType {

        COMPLETE_SUCCESS(0),
        COMPLETE_FAIL(1),
        ISSUE(2);               // Device has just sent us an issue.

        private final int code;

        UploadIssuesPacketType(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Built once at class initialisation; fromCode returns null for codes outside 0..2.
         */
        private static final SparseArray<UploadIssuesPacketType> CODE_LOOKUP = new SparseArray<>();

        static {
            for (UploadIssuesPacketType type : UploadIssuesPacketType.values()) {
                CODE_LOOKUP.put(type.getCode(), type);
            }
        }

        public static UploadIssuesPacketType fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    /**
     * Holds one issue parsed from the bytes after the index. The fields are read in this order:
     * uint16 location index, uint8 location length, uint8 issue type, uint8 level, then an
     * optional uint8 additional-info type followed by its value fields.
     */
    private static class UploadIssue implements FEUserDataControlPoint.FEUploadItemIssue {

        private final int issueLocationDataIndex;

        private final int issueLocationDataLength;

        private final FEUserDataControlPoint.FEUploadIssueType uploadIssueType;

        private final FEUserDataControlPoint.FEUploadIssueTypeSimple uploadIssueTypeSimple;

        private final FEUserDataControlPoint.FEIssueLevel issueLevel;

        /**
         * The four additional-info fields stay null unless the additional-info type supplies them;
         * a VAL_RANGE issue, for instance, sets both value bounds and leaves both length bounds
         * null.
         */
        private final Integer additionalInfoMinimumValue;

        private final Integer additionalInfoMaximumValue;

        private final Integer additionalInfoMinimumLength;

        private final Integer additionalInfoMaximumLength;

        public UploadIssue(byte[] data) throws PacketDecodingError {
            final Decoder decoder = new Decoder(data);

            // The order of reads is the payload layout, so moving any read shifts every field
            // after it.
            this.issueLocationDataIndex = decoder.uint16();

            this.issueLocationDataLength= decoder.uint8();

            final int uploadIssueTypeCode = decoder.uint8();
            final FEUserDataControlPoint.FEUploadIssueType uploadIssueType = GCUDCPE_UploadIssuesPacket.decodeUploadIssueType(uploadIssueTypeCode);
            if (uploadIssueType == null) {
                throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket incorrect uploadIssueTypeCode " + uploadIssueTypeCode);
            }
            this.uploadIssueType = uploadIssueType;

            // The simple type comes from the code's range, not from a lookup. Code 24 falls in
            // 21..30 and becomes UNRECOGNIZED_PARAMETER_OR_SYNTAX, code 40 falls in 31..50 and
            // becomes INVALID_VALUE, and code 0 matches no range, so the NO_ISSUE default stands.
            FEUserDataControlPoint.FEUploadIssueTypeSimple uploadIssueTypeSimple = FEUserDataControlPoint.FEUploadIssueTypeSimple.NO_ISSUE;
            if (1 <= uploadIssueTypeCode && uploadIssueTypeCode <=  10) uploadIssueTypeSimple = FEUserDataControlPoint.FEUploadIssueTypeSimple.UNEXPECTED_NOT_PERMITTED;
            if (11 <= uploadIssueTypeCode && uploadIssueTypeCode <=  20) uploadIssueTypeSimple = FEUserDataControlPoint.FEUploadIssueTypeSimple.MISSING_ITEM;
            if (21 <= uploadIssueTypeCode && uploadIssueTypeCode <=  30) uploadIssueTypeSimple = FEUserDataControlPoint.FEUploadIssueTypeSimple.UNRECOGNIZED_PARAMETER_OR_SYNTAX;
            if (31 <= uploadIssueTypeCode && uploadIssueTypeCode <=  50) uploadIssueTypeSimple = FEUserDataControlPoint.FEUploadIssueTypeSimple.INVALID_VALUE;
            if (51 <= uploadIssueTypeCode && uploadIssueTypeCode <=  60) uploadIssueTypeSimple = FEUserDataControlPoint.FEUploadIssueTypeSimple.INVALID_LENGTH_OR_COUNT;
            this.uploadIssueTypeSimple = uploadIssueTypeSimple;
            final int issueLevelCode = decoder.uint8();
            final FEUserDataControlPoint.FEIssueLevel issueLevel = GCUDCPE_UploadIssuesPacket.decodeFEIssueLevel(issueLevelCode);
            if (issueLevel == null) {
                throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket incorrect issueLevelCode " + issueLevelCode);
            }
            this.issueLevel = issueLevel;

            Integer additionalInfoMinimumValue = null;
            Integer additionalInfoMaximumValue = null;
            Integer additionalInfoMinimumLength = null;
            Integer additionalInfoMaximumLength = null;

            // A payload that ends right after the level byte is treated as code 0 (NULL), so no
            // additional info is read. Any byte that is present must map to a known type, or the
            // issue is rejected.
            final int additionalInfoI = decoder.remaining() > 0 ? decoder.uint8() : 0;
            final UploadIssueAdditionalInfoType uploadIssueAdditionalInfoType = UploadIssueAdditionalInfoType.fromCode(additionalInfoI);
            if (uploadIssueAdditionalInfoType == null) {
                throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket incorrect additionalInfo " + additionalInfoI);
            }
            switch (uploadIssueAdditionalInfoType) {
                case NULL:
                    break;

                case MIN_VAL:
                    // Device value is scaled by 1000
                    final long minVal_ms_A = decoder.uint32();
                    additionalInfoMinimumValue =(int) (minVal_ms_A / 1000);
                    break;
                case MAX_VAL:
                    // Device value is scaled by 1000
                    final long maxVal_ms_A = decoder.uint32();
                    additionalInfoMaximumValue = (int) (maxVal_ms_A / 1000);
                    break;
                case VAL_RANGE:
                    // Device values are scaled by 1000
                    final long minVal_ms_B = decoder.uint32();
                    additionalInfoMinimumValue = (int) (minVal_ms_B / 1000);

                    final long maxVal_ms_B = decoder.uint32();
                    additionalInfoMaximumValue = (int) (maxVal_ms_B / 1000);

                    break;
                case MIN_LEN:
                    // Lengths are kept exactly as read, without the division by 1000 applied to
                    // values.
                    additionalInfoMinimumLength = decoder.uint16();
                    break;
                case MAX_LEN:
                    additionalInfoMaximumLength = decoder.uint16();
                    break;
                case LEN_RANGE:
                    // The minimum length comes before the maximum length.
                    additionalInfoMinimumLength = decoder.uint16();
                    additionalInfoMaximumLength = decoder.uint16();
                    break;
            }

            this.additionalInfoMinimumValue = additionalInfoMinimumValue;
            this.additionalInfoMaximumValue = additionalInfoMaximumValue;
            this.additionalInfoMinimumLength = additionalInfoMinimumLength;
            this.additionalInfoMaximumLength = additionalInfoMaximumLength;
        }

        @Override
        public int getIssueLocationDataIndex() {
            return issueLocationDataIndex;
        }

        @Override
        public int getIssueLocationDataLength() {
            return issueLocationDataLength;
        }

        @Override
        public FEUserDataControlPoint.FEUploadIssueType getUploadIssueType() {
            return uploadIssueType;
        }

        @Override
        public FEUserDataControlPoint.FEUploadIssueTypeSimple getUploadIssueTypeSimple() {
            return uploadIssueTypeSimple;
        }

        @Override
        public FEUserDataControlPoint.FEIssueLevel getIssueLevel() {
            return issueLevel;
        }

        @Override
        public Integer getAdditionalInfoMinimumValue() {
            return additionalInfoMinimumValue;
        }

        @Override
        public Integer getAdditionalInfoMaximumValue() {
            return additionalInfoMaximumValue;
        }

        @Override
        public Integer getAdditionalInfoMinimumLength() {
            return additionalInfoMinimumLength;
        }

        @Override
        public Integer getAdditionalInfoMaximumLength() {
            return additionalInfoMaximumLength;
        }
    }

    /**
     *  Upload Issue Additional Info Types
     *
     *  This is additional information about the nature of the issue (more than the "Issue Type").
     *  If there is no additional info at the end, then assume "NULL".
     *
     *  output   title       meaning
     *  --------------------------------------------------------------------------------------------------
     *  00       NULL        No additional info is provided.
     *  01       MIN_VAL     A mininum possible value.
     *  02       MAX_VAL     A maximum possible value.
     *  03       VAL_RANGE   A range of possible values.
     *  04       MIN_LEN     A mininum length.
     *  05       MAX_LEN     A maximum length.
     *  06       LEN_RANGE   A range of possible lengths.
     */
    public enum UploadIssueAdditionalInfoType {

        NULL(0),
        MIN_VAL(1),
        MAX_VAL(2),
        VAL_RANGE(3),
        MIN_LEN(4),
        MAX_LEN(5),
        LEN_RANGE(6);

        private final int code;

        UploadIssueAdditionalInfoType(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        private static SparseArray<UploadIssueAdditionalInfoType> CODE_LOOKUP = new SparseArray<>();

        static {
            // A duplicate code makes class initialisation fail, instead of letting a later
            // constant silently replace an earlier one in the lookup.
            for (final UploadIssueAdditionalInfoType type :  UploadIssueAdditionalInfoType.values()) {
                if (CODE_LOOKUP.indexOfKey(type.code) >= 0) {
                    throw new AssertionError("Non unique code " + type.code);
                }
                CODE_LOOKUP.put(type.code, type);
            }
        }

        /**
         * Returns null for codes outside 0..6, which UploadIssue treats as a decoding error.
         */
        public static UploadIssueAdditionalInfoType fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
}
