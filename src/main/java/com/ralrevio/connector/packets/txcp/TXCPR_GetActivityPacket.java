/*
 * Requests one activity by its start time and decodes the reply. The response echoes the start
 * time first, then the format and size, which are present only on success.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.ActivityDownload;

public class TXCPR_GetActivityPacket extends TXCPR_Packet {
	
	private final TimeInstant 				startTime;
	private final int 						format;
	private final long 						size;

	public TXCPR_GetActivityPacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Type.TXCPR_GetActivityPacket, rspCode);
		
		this.startTime 	= TimeInstant.fromSecondsSinceRef(decoder.uint32());
		// Format and size are read only on success; otherwise both are set to -1, so a failed
		// response reports -1 for them.
		if (success()) {
			this.format = decoder.uint8();
			this.size = decoder.uint32();
		} else {
			this.format = -1;
			this.size = -1;
		}
	}
	
	public TimeInstant getStartTime() {
		return startTime;
	}

	public int getFormat() {
		return format;
	}

	public long getSize() {
		return size;
	}

	@Override
	public String toString() {
		return "TXCPR_GetActivityPacket [startTime=" + startTime + ", format="
				+ format + ", size=" + size + ", getRspCode()=" + getRspCode()
				+ "]";
	}

	public static byte[] encodeRequest(ActivityDownload.ActivitySummary activitySummary) {
		
		// Only the low 32 bits of the seconds value are sent, least significant byte first after
		// the opcode; for example 0x01020304 seconds is sent as 04 03 02 01.
		long seconds = (long)activitySummary.getStartTime().asSecondsSinceRef();
		
		return new byte[] {
			TXCP_OpCode.GetActivity.getCode(),
			(byte)seconds,
			(byte)(seconds >> 8),
			(byte)(seconds >> 16),
			(byte)(seconds >> 24)
		};
	}

}
