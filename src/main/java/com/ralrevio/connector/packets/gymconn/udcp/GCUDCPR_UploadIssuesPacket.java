/*
 * Response for the two upload-issues-fetch opcodes, holding only the response code, plus the two
 * request encoders; the begin request is the opcode followed by the bytes 0 and 255.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.common.codecs.Encoder;

public class GCUDCPR_UploadIssuesPacket extends GCUDCPR_Packet {

	protected GCUDCPR_UploadIssuesPacket(GCUDCP_RspCode rspCode) {
		super(Type.GCUDCPR_UploadIssuesPacket, rspCode);
	}
	
	public static byte encodeCancelReq() {
		return (byte) GCUDCP_OpCode.CANCEL_UPLOAD_ISSUES_FETCH.getCode();
	}
	public static byte[] encodeGetAllIssuesReq() {
 		Encoder encoder = new Encoder();
		encoder.uint8(GCUDCP_OpCode.BEGIN_UPLOAD_ISSUES_FETCH.getCode());
		encoder.uint8(0);
		encoder.uint8(255);
		return encoder.toByteArray();
	}

}
