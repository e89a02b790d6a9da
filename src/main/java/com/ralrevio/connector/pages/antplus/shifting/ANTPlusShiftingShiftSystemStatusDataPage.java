/*
 * Decodes the shift system status page. The constructor walks the payload one byte at a time with
 * a Decoder and splits packed bytes into rear and front fields by mask and shift. It stores every
 * result in final fields, so the object does not change after construction. getCurrentGear turns
 * an all-ones gear field into CURRENT_GEAR_ERROR, while getTotalNumberOfGears returns counts as
 * decoded.
 */
package com.ralrevio.connector.pages.antplus.shifting;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.GearSelection;

public class ANTPlusShiftingShiftSystemStatusDataPage extends ANTPlusShiftingDataPage {
	
	/**
	 * Public sentinel that getCurrentGear returns when the decoded gear field has every bit set.
	 */
	public final static int CURRENT_GEAR_ERROR = -1;
	/**
	 * Five ones, the largest value the rear gear field under mask 0x1F can hold.
	 */
	private final static int CURRENT_GEAR_ERROR_REAR = 0x1F;
	/**
	 * Three ones, the largest value the front gear field in bits 5 to 7 can hold.
	 */
	private final static int CURRENT_GEAR_ERROR_FRONT = 0x07;
	
	public final static int GEAR_COUNT_ERROR = 0;
	
	private final static int PAYLOAD_CURRENT_GEAR_REAR_MASK = 0x1F;
	private final static int PAYLOAD_CURRENT_GEAR_REAR_SHIFT = 0;

	/**
	 * Upper three bits of the byte; after the shift by 5 the front value ranges from 0 to 7.
	 */
	private final static int PAYLOAD_CURRENT_GEAR_FRONT_MASK = 0xE0;
	private final static int PAYLOAD_CURRENT_GEAR_FRONT_SHIFT = 5;
	
	private final static int PAYLOAD_TOTAL_GEARS_REAR_MASK = 0x1F;
	private final static int PAYLOAD_TOTAL_GEARS_REAR_SHIFT = 0;

	private final static int PAYLOAD_TOTAL_GEARS_FRONT_MASK = 0xE0;
	private final static int PAYLOAD_TOTAL_GEARS_FRONT_SHIFT = 5;
	
	/**
	 * Inboard counts sit in the low nibble and outboard counts in the high nibble, and the same
	 * two masks decode both the rear and the front invalid-shift bytes.
	 */
	private final static int PAYLOAD_INVALID_INBOARD_SHIFT_COUNT_MASK = 0x0F;
	private final static int PAYLOAD_INVALID_INBOARD_SHIFT_COUNT_SHIFT = 0;
	
	private final static int PAYLOAD_INVALID_OUTBOARD_SHIFT_COUNT_MASK = 0xF0;
	private final static int PAYLOAD_INVALID_OUTBOARD_SHIFT_COUNT_SHIFT = 4;

	private final static int PAYLOAD_SHIFT_FAILURE_COUNT_REAR_MASK = 0x0F;
	private final static int PAYLOAD_SHIFT_FAILURE_COUNT_REAR_SHIFT = 0;
	
	private final static int PAYLOAD_SHIFT_FAILURE_COUNT_FRONT_MASK = 0xF0;
	private final static int PAYLOAD_SHIFT_FAILURE_COUNT_FRONT_SHIFT = 4;
	
    /**
     * Taken unmasked from the second byte, so it ranges over a full byte.
     */
    private final int mEventCount;

	private final int mCurrentGearRear;
	private final int mCurrentGearFront;
	
	private final int mTotalGearsRear;
	private final int mTotalGearsFront;
	
	private final int mInvalidInboardShiftCountRear;
	private final int mInvalidOutboardShiftCountRear;
	private final int mInvalidInboardShiftCountFront;
	private final int mInvalidOutboardShiftCountFront;
	
	private final int mShiftFailureCountRear;
	private final int mShiftFailureCountFront;
	
	public ANTPlusShiftingShiftSystemStatusDataPage(byte[] payload) {
		super(payload);
		
		// Reads are sequential, so the order of the uint8 calls fixes which byte feeds which
		// field; dropping one of the discarded reads would shift every later field by one byte.
		Decoder decoder = new Decoder(payload);
		
		//--page number
		decoder.uint8();
		
		//--event count
		mEventCount = decoder.uint8();

		//--reserved
		decoder.uint8();
		
		//--current gear
		int currentGear = decoder.uint8();
		
		// Example: a gear byte of 0x4B gives rear 0x4B & 0x1F = 11 and front (0x4B & 0xE0) >> 5 =
		// 2.
		mCurrentGearRear = MessageUtils.numberFromBits(currentGear, PAYLOAD_CURRENT_GEAR_REAR_MASK, PAYLOAD_CURRENT_GEAR_REAR_SHIFT);
		mCurrentGearFront = MessageUtils.numberFromBits(currentGear, PAYLOAD_CURRENT_GEAR_FRONT_MASK, PAYLOAD_CURRENT_GEAR_FRONT_SHIFT);
		
		//--total number of gears
		int totalNumberOfGears = decoder.uint8();
		
		// Same layout as the gear byte: the rear count is in the low five bits and the front count
		// is in the top three.
		mTotalGearsRear = MessageUtils.numberFromBits(totalNumberOfGears, PAYLOAD_TOTAL_GEARS_REAR_MASK, PAYLOAD_TOTAL_GEARS_REAR_SHIFT);
		mTotalGearsFront = MessageUtils.numberFromBits(totalNumberOfGears, PAYLOAD_TOTAL_GEARS_FRONT_MASK, PAYLOAD_TOTAL_GEARS_FRONT_SHIFT);
		
		//--invalid shift count rear
		int invalidShiftCountRear = decoder.uint8();
		
		mInvalidInboardShiftCountRear = MessageUtils.numberFromBits(invalidShiftCountRear, PAYLOAD_INVALID_INBOARD_SHIFT_COUNT_MASK, PAYLOAD_INVALID_INBOARD_SHIFT_COUNT_SHIFT);
		mInvalidOutboardShiftCountRear = MessageUtils.numberFromBits(invalidShiftCountRear, PAYLOAD_INVALID_OUTBOARD_SHIFT_COUNT_MASK, PAYLOAD_INVALID_OUTBOARD_SHIFT_COUNT_SHIFT);
		
		//--invalid shift count front
		int invalidShiftCountFront = decoder.uint8();
		
		mInvalidInboardShiftCountFront = MessageUtils.numberFromBits(invalidShiftCountFront, PAYLOAD_INVALID_INBOARD_SHIFT_COUNT_MASK, PAYLOAD_INVALID_INBOARD_SHIFT_COUNT_SHIFT);
		mInvalidOutboardShiftCountFront = MessageUtils.numberFromBits(invalidShiftCountFront, PAYLOAD_INVALID_OUTBOARD_SHIFT_COUNT_MASK, PAYLOAD_INVALID_OUTBOARD_SHIFT_COUNT_SHIFT);
		
		//—Shift failure count
		int shiftFailureCount = decoder.uint8();
		
		// Rear failures come from the low nibble and front failures from the high nibble, so 0x32
		// gives rear 2 and front 3.
		mShiftFailureCountRear = MessageUtils.numberFromBits(shiftFailureCount, PAYLOAD_SHIFT_FAILURE_COUNT_REAR_MASK, PAYLOAD_SHIFT_FAILURE_COUNT_REAR_SHIFT);
		mShiftFailureCountFront = MessageUtils.numberFromBits(shiftFailureCount, PAYLOAD_SHIFT_FAILURE_COUNT_FRONT_MASK, PAYLOAD_SHIFT_FAILURE_COUNT_FRONT_SHIFT);
	}

	public int getEventCount() {
		return mEventCount;
	}
	
	/**
	 * Returns the decoded gear for the chosen side, or CURRENT_GEAR_ERROR when the field is all
	 * ones (front 7 or rear 31); a null gearType throws NullPointerException at the switch.
	 */
	public int getCurrentGear(GearSelection.GearType gearType) {
		switch (gearType) {
		case FRONT:
			return mCurrentGearFront == CURRENT_GEAR_ERROR_FRONT ? CURRENT_GEAR_ERROR : mCurrentGearFront; 
		case REAR:
			return mCurrentGearRear == CURRENT_GEAR_ERROR_REAR ? CURRENT_GEAR_ERROR : mCurrentGearRear; 
		default:
			throw new AssertionError(gearType.name());
		}
	}
	
	/**
	 * Unlike getCurrentGear, no value is mapped to a sentinel here.
	 */
	public int getTotalNumberOfGears(GearSelection.GearType gearType) {
		switch (gearType) {
		case FRONT:
			return mTotalGearsFront; 
		case REAR:
			return mTotalGearsRear; 
		default:
			throw new AssertionError(gearType.name());
		}
	}
	
	@Override
	public String toString() {
		return "ANTPlusShiftingShiftSystemStatusDataPage{" +
				"mEventCount=" + mEventCount +
				", mCurrentGearRear=" + mCurrentGearRear +
				", mCurrentGearFront=" + mCurrentGearFront +
				", mTotalGearsRear=" + mTotalGearsRear +
				", mTotalGearsFront=" + mTotalGearsFront +
				", mInvalidInboardShiftCountRear=" + mInvalidInboardShiftCountRear +
				", mInvalidOutboardShiftCountRear=" + mInvalidOutboardShiftCountRear +
				", mInvalidInboardShiftCountFront=" + mInvalidInboardShiftCountFront +
				", mInvalidOutboardShiftCountFront=" + mInvalidOutboardShiftCountFront +
				", mShiftFailureCountRear=" + mShiftFailureCountRear +
				", mShiftFailureCountFront=" + mShiftFailureCountFront +
				'}';
	}

	/**
	 * Reports SHIFT_SYSTEM_STATUS on every call, regardless of the mPageType that the base
	 * constructor resolved from the payload.
	 */
	@Override
	public Type getPageType() {
		return Type.SHIFT_SYSTEM_STATUS;
	}
}
