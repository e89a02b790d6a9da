package com.ralrevio.connector.pages.shimano;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

import java.util.EnumSet;
import java.util.Set;

public class ShimanoAntSlaveStatusPage extends ShimanoDataPage {
	
	protected static final Type MY_TYPE = Type.ANT_SLAVE_STATUS;
	
	public enum BikeDataType {
		BATTERY_INDICATOR(0x0001),
		SYSTEM_STATUS(0x0002),
		NUMBER_OF_UNITS_CONNECTED_TO_A_SWITCH(0x0004),
		FRONT_SPEEDS_CURRENT(0x0010),
		REAR_SPEEDS_CURRENT(0x0020),
		FRONT_SPEEDS_MAX(0x0040),
		REAR_SPEEDS_MAX(0x0080),
		FRONT_ADJUSTMENT_CURRENT(0x0100),
		REAR_ADJUSTMENT_CURRENT(0x0200),
		FRONT_ADJUSTMENT_MAX(0x0400),
		REAR_ADJUSTMENT_MAX(0x0800),
		FRONT_ADJUSTMENT_MIN(0x1000),
		REAR_ADJUSTMENT_MIN(0x2000),
		SUSPENSION_POSITION(0x8000),
		SWITCH_COMMAND_NUMBER(0x10000)
		;
		
		private final int mFlag;
		
		BikeDataType(int flag) {
			mFlag = flag;
		}
		
		public int getFlag() {
			return mFlag;
		}
	}
	
	/**
	 * Holds each type whose flag bit is clear in the received mask.
	 */
	private final Set<BikeDataType> mStaleBikeDataTypes = EnumSet.noneOf(BikeDataType.class);
	

	public ShimanoAntSlaveStatusPage(byte[] payload) {
		super(payload);
		
		Decoder data = new Decoder(payload);
		
		//--page type
		data.uint8();
		
		//--valid data bit mask
		long validDataFlags = data.uint32();
		
		for (BikeDataType bdt : EnumSet.allOf(BikeDataType.class)) {
			// Bit 0x4000 has no BikeDataType, so it is never examined.
			if ((bdt.getFlag() & validDataFlags) == 0l)
				mStaleBikeDataTypes.add(bdt);
		}
		
		//--reserved
		data.uint8();
		data.uint8();
		data.uint8();
	}
	
	@Override
	public String toString() {
		StringBuilder staleBikeDataTypesBuilder = new StringBuilder();
		
		for (BikeDataType bdt : mStaleBikeDataTypes) {
			staleBikeDataTypesBuilder.append(bdt).append(" ");
		}
		
		return "ShimanoAntSlaveStatusPage ["
			 + staleBikeDataTypesBuilder.toString()
			 + "]";
	}

	@Override
	public Type getPageType() {
		return MY_TYPE;
	}
		
	/**
	 * Encode a ShimanoAntSlaveStatusPage payload in which every {@code BikeDataType} is flagged
	 * valid except the given ones.
	 * @param staleBikeDataTypes The collection of {@code BikeDataType}s to clear from the valid data bit mask.
	 * @return The encoded ANT payload.
	 */
	public static byte[] encodePayload(Set<BikeDataType> staleBikeDataTypes) {
		Encoder payload = new Encoder();
		
		// Starts with all 32 bits set, so any type not listed stays valid. An empty set encodes
		// 0xFFFFFFFF.
		long validDataCriteria = 0xFFFFFFFFL;
		
		//--we only want to trim the specified data types
		
		for (BikeDataType b : staleBikeDataTypes) {
			// The flags are positive ints below 2^31, so the complement sign-extends to a long
			// that keeps the upper bits set. Only the flag bit is cleared.
			validDataCriteria &= ~b.getFlag();
		}
		
		//--page number
		payload.uint8(MY_TYPE.getPageNumber());
		
		//--valid bit mask
		payload.uint32(validDataCriteria);
		
		//--reserved
		payload.uint8(0xFF);
		payload.uint8(0xFF);
		payload.uint8(0xFF);
		
		// The payload is 8 bytes: page number, a 4-byte mask and three 0xFF reserved bytes.
		return payload.toByteArray();
	}
}
