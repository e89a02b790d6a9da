/*
 * Decodes responses to the item-upload operations and builds the matching request bytes.
 * GCUDCPR_Packet.create has already read the opcode and response code, so the constructor reads
 * only the body for that opcode. Every field that the body lacks stays null or -1. The static
 * encoders build the request for each step (begin, chunk, finish, cancel and a processing-status
 * query), and each request starts with its GCUDCP_OpCode byte. The finish request carries the
 * total data length and a CRC16 over the same upload data.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;
import com.ralrevio.connector.data.BTLEDataStream;

public class GCUDCPR_ItemUploadPacket extends GCUDCPR_Packet {
	
	private final GCUDCP_OpCode opCode;

	private final FEUserDataControlPoint.FEItemType itemType;

	private final GCUDCP_UploadErrorCode uploadErrorCode;
	
	/**
	 * Holds 0 to 255 for SEND_UPLOAD_CHUNK responses, since it is read as one unsigned byte, and
	 * -1 for other opcodes.
	 */
	private final int chunkSequenceNumber;
	
	/**
	 * Set only for REQUEST_UPLOAD_PROCESSING_STATUS responses, as one unsigned byte (0 to 255),
	 * and -1 for other opcodes; the two issue counts below follow the same rule.
	 */
	private final int uploadItemProcessingProgress;
	
	private final int fatalUploadIssues;
	
	private final int warningUploadIssues;

	protected GCUDCPR_ItemUploadPacket(GCUDCP_OpCode opCode, GCUDCP_RspCode rspCode, Decoder decoder) throws PacketDecodingError {
		super(Type.GCUDCPR_ItemUploadPacket, rspCode);
		
		this.opCode = opCode;
		
		// Defaults stay for fields that this opcode's body does not carry: the getters return null
		// for the item type and error code and -1 for the counters. For example, a CANCEL_UPLOAD
		// response leaves uploadErrorCode null.
		FEUserDataControlPoint.FEItemType feItemType = null;
		GCUDCP_UploadErrorCode uploadErrorCode = null;
		int chunkSequenceNumber = -1;
		int uploadItemProcessingProgress = -1;
		int fatalUploadIssues = -1;
		int warningUploadIssues = -1;

		switch (this.opCode) {
		case BEGIN_UPLOAD:
		case FINISH_UPLOAD:
	        // BEGIN and FINISH responses share one layout: a 2-byte item type, then a 1-byte
	        // upload error code. An unknown code for either is rejected rather than stored as
	        // null.
	        int feItemTypeCode = decoder.uint16();
	        feItemType = FEUserDataControlPoint.FEItemType.fromCode(feItemTypeCode);
	        if (feItemType == null) {
	            throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid FEItemType " + feItemTypeCode);
	        }
	        
	        int uploadErrorCodeCode = decoder.uint8();
	        uploadErrorCode = GCUDCP_UploadErrorCode.fromCode(uploadErrorCodeCode);
	        if (uploadErrorCode == null) {
	            throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid GCUDCP_UploadErrorCode " + uploadErrorCodeCode);
	        }
	        break;
		case CANCEL_UPLOAD:
	        // Reuses the local declared in the case above, which is in scope across the whole
	        // switch.
	        feItemTypeCode = decoder.uint16();
	        feItemType = FEUserDataControlPoint.FEItemType.fromCode(feItemTypeCode);
	        if (feItemType == null) {
	            throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid FEItemType " + feItemTypeCode);
	        }
	        break;
		case SEND_UPLOAD_CHUNK:
			// Chunk responses carry no item type, only the sequence number and then the error
			// code.
			chunkSequenceNumber = decoder.uint8();
	        uploadErrorCodeCode  = decoder.uint8();
	        uploadErrorCode = GCUDCP_UploadErrorCode.fromCode(uploadErrorCodeCode);
	        if (uploadErrorCode == null) {
	            throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid uploadErrorCode " + uploadErrorCodeCode);
	        }
			break;
		case REQUEST_UPLOAD_PROCESSING_STATUS:
			uploadItemProcessingProgress = decoder.uint8();
			fatalUploadIssues = decoder.uint8();
			warningUploadIssues = decoder.uint8();
			break;
		// These opcodes belong to other response classes. create never routes them here, and a
		// direct call with one of them fails.
		case NONE:
		case UPDATE_USER_INFO:
		case REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS:
		case BEGIN_UPLOAD_ISSUES_FETCH:
		case CANCEL_UPLOAD_ISSUES_FETCH:
            throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid opCode " + this.opCode);
		}

		this.itemType     = feItemType;
		this.uploadErrorCode = uploadErrorCode;
		this.chunkSequenceNumber = chunkSequenceNumber;
		this.uploadItemProcessingProgress = uploadItemProcessingProgress;
		this.fatalUploadIssues = fatalUploadIssues;
		this.warningUploadIssues = warningUploadIssues;
	}
	
	/**
	 * Layout is the opcode byte, one sequence-number byte, then the chunk bytes as given, so the
	 * request is two bytes longer than the chunk.
	 */
	public static byte[] encodeSendChunkReq(int seqNumber, byte [] chunk) {
		Encoder encoder = new Encoder();
		encoder.uint8(GCUDCP_OpCode.SEND_UPLOAD_CHUNK.getCode());
		encoder.uint8(seqNumber);
		encoder.bytes(chunk);
		return encoder.toByteArray();
	}
	
	/**
	 * A single opcode byte with no parameters; the reply is decoded by the
	 * REQUEST_UPLOAD_PROCESSING_STATUS case of the constructor.
	 */
	public static byte encodeGetUploadProcessingStatusReq() {
		return (byte)GCUDCP_OpCode.REQUEST_UPLOAD_PROCESSING_STATUS.getCode();
	}

	/**
	 * Null for CANCEL_UPLOAD and REQUEST_UPLOAD_PROCESSING_STATUS responses, which carry no error
	 * code.
	 */
	public GCUDCP_UploadErrorCode getError() {
		return uploadErrorCode;
	}
	
	public int getFatalUploadIssues() {
		return fatalUploadIssues;
	}
	
	public FEUserDataControlPoint.FEItemType getItemType() {
		return itemType;
	}
	
	public GCUDCP_OpCode getOpCode() {
		return opCode;
	}
	
	public int getProcessingProgress() {
		return uploadItemProcessingProgress;
	}

	public int getSeqNumber() {
		return chunkSequenceNumber;
	}
	
	public int getWarningUploadIssues() {
		return warningUploadIssues;
	}
	
	/**
	 * Six bytes: opcode, 2-byte item type, 2-byte vendor code, 1-byte format ID.
	 */
	public static byte[] encodeBeginUploadReq(FEUserDataControlPoint.FEUploadItem uploadItem) {
		Encoder encoder = new Encoder();
		encoder.uint8(GCUDCP_OpCode.BEGIN_UPLOAD.getCode());
		encoder.uint16(uploadItem.getItemType().getCode());
		encoder.uint16(uploadItem.getVendor().getCode());
		encoder.uint8(uploadItem.getItemFormatID());
		return encoder.toByteArray();
	}
	
	/**
	 * One opcode byte; unlike begin and finish it names no item type, though the reply carries
	 * one.
	 */
	public static byte encodeCancelReq() {
		return (byte)GCUDCP_OpCode.CANCEL_UPLOAD.getCode();
	}
	
	/**
	 * Nine bytes: opcode, 2-byte item type, 4-byte data length, 2-byte CRC16 over the whole upload
	 * data. For example, 1000 bytes of data write size 1000 and the CRC of all 1000 bytes.
	 */
	public static byte[] encodeFinishUploadReq(FEUserDataControlPoint.FEUploadItem uploadItem) {
		long size = uploadItem.getUploadData().length;
		int crc = BTLEDataStream.computeCRC16(uploadItem.getUploadData());
		Encoder encoder = new Encoder();
		encoder.uint8(GCUDCP_OpCode.FINISH_UPLOAD.getCode());
		encoder.uint16(uploadItem.getItemType().getCode());
		encoder.uint32(size);
		encoder.uint16(crc);
		return encoder.toByteArray();
	}
	
	/**
	 * Status byte in upload responses. fromCode looks the value up in CODE_LOOKUP, which is built
	 * once from values(), and returns null for any byte not listed, such as 0x02. The constructor
	 * turns that null into a PacketDecodingError.
	 */
	public enum GCUDCP_UploadErrorCode {
		NONE                                         (0x00),
		TEMPORARILY_BUSY                             (0x01),
		UNSUPPORTED_UPLOAD_ITEM                      (0x1E),
		UNSUPPORTED_UPLOAD_ITEM_FORMAT               (0x1F),
		WRONG_STATE                                  (0x20),
		NO_UPLOAD_IN_PROGRESS                        (0x32),
		NO_UPLOAD_IN_PROGRESS_PREV_INACTIVITY_TIMEOUT_FAIL(0x33),
		NO_UPLOAD_IN_PROGRESS_PREV_UPLOAD_TIMEOUT_FAIL(0x34),
		FAILURE_BAD_SEQ_NUM                          (0x3C),
		FAILURE_MAXIMUM_UPLOAD_SIZE_EXCEEDED         (0x3D),
		FAILURE_INACTIVITY_TIMEOUT                   (0x3E),
		FAILURE_UPLOAD_TIMEOUT                       (0x3F),
		FAILURE_UPLOAD_ITEM_TYPE_MISMATCH            (0x40),
		USER_CANCELED                                (0x46),
		COMPLETE_BUT_SIZE_MISMATCH                   (0x50),
		COMPLETE_BUT_CRC_MISMATCH                    (0x51),
		REMOVED_90                                   (0x5A),
		REMOVED_91                                   (0x5B),
		REMOVED_92                                   (0x5C),
		INTERNAL_FAILURE_PEER_RESPONSE_SIZE          (0xC8),
		INTERNAL_FAILURE_PEER_RESPONSE_MISMATCH      (0xC9),
		INTERNAL_FAILURE_PEER_RESPONSE_TIMEOUT       (0xCA),
		INTERNAL_FAILURE_PEER_RESPONSE_BAD_SEQ_NUM   (0xCB),
		INTERNAL_FAILURE_BUFFER_FULL                 (0xCC);

	    private static final SparseArray<GCUDCP_UploadErrorCode> CODE_LOOKUP = new SparseArray<GCUDCP_UploadErrorCode>();
	    
	    static {
	    	for (GCUDCP_UploadErrorCode RspCode : GCUDCP_UploadErrorCode.values()) {
	    		CODE_LOOKUP.put(RspCode.getCode(), RspCode);
	        }
	    }

	    private final int code;

	    private GCUDCP_UploadErrorCode(int code) {
	        this.code = code;
	    }

	    public int getCode() {
	        return code;
	    }

	    public static GCUDCP_UploadErrorCode fromCode(int code) {
	        return CODE_LOOKUP.get(code);
	    }
	}
}
