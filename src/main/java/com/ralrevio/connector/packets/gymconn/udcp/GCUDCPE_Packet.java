/*
 * Dispatches an incoming event: the first byte is read as the event code, and the same decoder,
 * now past that byte, is handed to the subclass that decodes that event's body. Unknown codes and
 * NONE throw PacketDecodingError. User-info, the three upload-progress events and the two issue
 * events each go to their own subclass. GCUDCP_EventCode holds the wire values and a lookup built
 * once when the enum class initialises.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;

public class GCUDCPE_Packet extends GCUDCP_Packet {

    protected GCUDCPE_Packet(final Type type) {
        super(type);
    }

    public static GCUDCPE_Packet create(final Decoder decoder) throws PacketDecodingError {
        final int eventCodeI = decoder.uint8();

        // fromCode returns null for any byte that is not one of the seven listed codes, such as
        // 0x0E, and that case becomes a decoding error here.
        final GCUDCP_EventCode eventCode = GCUDCP_EventCode.fromCode(eventCodeI);
        if (eventCode == null) {
            throw new PacketDecodingError("GCUDCPE_Packet invalid UDCP_EventCode " + eventCodeI);
        }

        switch (eventCode) {
            case NONE:
                throw new PacketDecodingError("GCUDCPE_Packet unexpected eventCode " + eventCode);

            case USER_INFO_IN_EFFECT_EVENT:
                return new GCUDCPE_UserInfoInEffectPacket(decoder);

            case UPLOAD_ERROR:
            case UPLOAD_PROCESSING_FINISHED:
            case UPLOAD_ITEM_PROCESSING_PROGRESS:
                return new GCUDCPE_ItemUploadPacket(decoder, eventCode);

            case UPLOAD_ISSUE_FETCHED:
            case UPLOAD_ISSUE_FETCHING_COMPLETE:
                return new GCUDCPE_UploadIssuesPacket(decoder, eventCode);

            // Reached only if a constant is added to the enum without a case here; the
            // AssertionError marks this as a program error, not a malformed packet.
            default:
                throw new AssertionError(eventCode.name());
        }
    }

    public enum GCUDCP_EventCode {

        NONE(0),
        USER_INFO_IN_EFFECT_EVENT(1),

        UPLOAD_ERROR(0x0B),
        UPLOAD_PROCESSING_FINISHED(0x0C),
        UPLOAD_ITEM_PROCESSING_PROGRESS(0x0D),

        UPLOAD_ISSUE_FETCHED(0x29),
        UPLOAD_ISSUE_FETCHING_COMPLETE(0x2A);


        private final int code;

        GCUDCP_EventCode(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Keyed by wire code; SparseArray.get gives null for a missing key, and fromCode passes
         * that null on to its caller.
         */
        private static final SparseArray<GCUDCP_EventCode> CODE_LOOKUP = new SparseArray<>();

        static {
            for (final GCUDCP_EventCode eventCode : GCUDCP_EventCode.values()) {
                CODE_LOOKUP.put(eventCode.getCode(), eventCode);
            }
        }

        public static GCUDCP_EventCode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
}
