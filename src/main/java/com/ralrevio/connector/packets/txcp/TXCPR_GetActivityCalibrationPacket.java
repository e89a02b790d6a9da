/*
 * Requests and decodes calibration data for one activity type, fetched one numbered part at a
 * time. encodeReq builds the three-byte request. decodeRsp parses the reply, which echoes the
 * activity type and part and carries data only when the response code reports success.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;

import java.util.Arrays;

public class TXCPR_GetActivityCalibrationPacket extends TXCPR_Packet {
	
	private static final Logger L = new Logger("TXCPR_GetActivityCalibrationPacket");
	
	private final ActivityType			activityType;
	private final int					part;
	private final byte[]				data;
	
	private TXCPR_GetActivityCalibrationPacket(TXCP_RspCode rspCode, ActivityType activityType, int part, byte[] data) {
		super(Type.TXCPR_GetActivityCalibrationPacket, rspCode);
		this.activityType 	= activityType;
		this.part 			= part;
		this.data 			= data;
	}

	/**
	 * Returns null after logging when the activity type code is unknown; reading stops at that
	 * point, so the part byte and any data stay unread in the decoder.
	 */
	public static TXCPR_GetActivityCalibrationPacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
		// activityType:UInt8
		// part:UInt8
		// data:[UInt8]  (if rspCode.isSuccess)
		
		int activityTypeCode = decoder.uint8();
		ActivityType activityType = ActivityType.fromCode(activityTypeCode);
		if (activityType == null) {
			L.e("decode invalid activityTypeCode", activityTypeCode);
			return null;
		}
		int part = decoder.uint8();
		// On a failed response the data is null, and any bytes left in the decoder are not
		// consumed.
		byte[] data = rspCode.success() ? decoder.copyRemaining() : null;
		
		return new TXCPR_GetActivityCalibrationPacket(rspCode, activityType, part, data);
	}
	
	public ActivityType getActivityType() {
		return this.activityType;
	}
	
	public byte[] getData() {
		return this.data;
	}

	public int getPart() {
		return this.part;
	}
	
	@Override
	public String toString() {
		return "TXCPR_GetActivityCalibrationPacket [" + activityType + " " + part + " " + Arrays.toString(data) + " " + getRspCode() + "]";
	}

	/**
	 * The request is three single bytes: the opcode, the activity type code, then the part number.
	 * For example, asking for part 2 produces a request whose last byte is 2.
	 */
	public static byte[] encodeReq(ActivityType activityType, int part) {
		Encoder encoder = new Encoder();
		encoder.uint8(TXCP_OpCode.GetActivityCalibration.getCode());
		encoder.uint8(activityType.getCode());
		encoder.uint8(part);
		return encoder.toByteArray();
	}


}
