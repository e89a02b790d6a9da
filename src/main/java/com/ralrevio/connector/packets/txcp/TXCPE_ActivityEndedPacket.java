/*
 * Decodes the event sent when an activity ends: the activity's start time, why it was closed and
 * whether it was saved. The constructor reads every field from the decoder, and nothing changes
 * them afterwards.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.ActivityDownload;

public class TXCPE_ActivityEndedPacket extends TXCPE_Packet {
	private final TimeInstant								startTime;
	private final ActivityDownload.ActivityCloseReason		activityCloseReason;
	private final ActivityDownload.ActivitySaveState 		activitySaveState;
	
	/**
	 * The decoder must be positioned just past the event code. Fields are read in wire order: a
	 * 4-byte start time in seconds since the TimeInstant reference, a one-byte close reason, then
	 * a one-byte save state. Reordering these lines changes which bytes each field decodes.
	 */
	public TXCPE_ActivityEndedPacket(Decoder decoder) {
		super(Type.TXCPE_ActivityEndedPacket);
		
		this.startTime 				= TimeInstant.fromSecondsSinceRef(decoder.uint32());
		this.activityCloseReason 	= ActivityDownload.ActivityCloseReason.fromCode(decoder.uint8());
		this.activitySaveState 		= ActivityDownload.ActivitySaveState.fromCode(decoder.uint8());
		
	}
	
	public TimeInstant getStartTime() {
		return this.startTime;
	}
	
	public ActivityDownload.ActivityCloseReason getActivityCloseReason() {
		return this.activityCloseReason;
	}
	
	public ActivityDownload.ActivitySaveState getActivitySaveState() {
		return this.activitySaveState;
	}

	@Override
	public String toString() {
		return "TXCPE_ActivityEndedPacket [startTime=" + startTime
				+ ", activityCloseReason=" + activityCloseReason
				+ ", activitySaveState=" + activitySaveState + "]";
	}

}
