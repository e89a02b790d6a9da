/*
 * Decodes a 32-bit feature bitmask from the decoder into twenty read-only boolean flags, one for
 * each bit from 0 to 19, all set once in the constructor. Only the crank-length flag has a getter;
 * toString prints every flag under a short label.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmf;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.math.BigInteger;

/**
 * Cycling power feature flags
 */
public class CPMCPF_Packet extends Packet {
	
	/**
	 * Each flag below is true exactly when its bit is set in the decoded mask, and the fields are
	 * declared in bit order starting at bit 0.
	 */
	private final boolean mPedalPowerBalance;

	private final boolean mAccumulatedTorque;

	private final boolean mWheelRevolutionData;

	private final boolean mCrankRevolutionData;

	private final boolean mExtremeMagnitudes;

	private final boolean mExtremeAngles;

	private final boolean mTopAndBottomDeadSpotAngles;

	private final boolean mAccumulatedEnergy;

	private final boolean mOffsetCompensationIndicator;

	private final boolean mOffsetCompensation;

	private final boolean mCyclingPowerMeasurementCharacteristicContentMasking;

	private final boolean mMultipleSensorLocations;

	private final boolean mCrankLengthAdjustment;

	private final boolean mChainLengthAdjustment;

	private final boolean mChainWeightAdjustment;

	private final boolean mSpanLengthAdjustment;

	private final boolean mSensorMeasurementContext;

	private final boolean mInstantaneousMeasurementDirection;

	private final boolean mFactoryCalibrationDate;

	private final boolean mEnhancedOffsetCompensation;

	public CPMCPF_Packet(Decoder decoder) {
		super(Type.CPMCPF_Packet);

		// The unsigned 32-bit value is wrapped in a BigInteger so testBit can address each bit by
		// index, and bits above 19 are not kept. For example, a mask of 0x1008 sets bits 3 and 12,
		// so only the crank revolution data and crank length adjustment flags become true.
		BigInteger value = BigInteger.valueOf(decoder.uint32());
		
		// Each index is a fixed position in the mask, so changing one would move that flag to a
		// different feature.
		mPedalPowerBalance  = value.testBit(0);
		mAccumulatedTorque  = value.testBit(1);
		mWheelRevolutionData  = value.testBit(2);
		mCrankRevolutionData  = value.testBit(3);
		mExtremeMagnitudes  = value.testBit(4);
		mExtremeAngles  = value.testBit(5);
		mTopAndBottomDeadSpotAngles  = value.testBit(6);
		mAccumulatedEnergy  = value.testBit(7);
		mOffsetCompensationIndicator  = value.testBit(8);
		mOffsetCompensation  = value.testBit(9);
		mCyclingPowerMeasurementCharacteristicContentMasking  = value.testBit(10);
		mMultipleSensorLocations  = value.testBit(11);
		mCrankLengthAdjustment  = value.testBit(12);
		mChainLengthAdjustment  = value.testBit(13);
		mChainWeightAdjustment  = value.testBit(14);
		mSpanLengthAdjustment  = value.testBit(15);
		mSensorMeasurementContext  = value.testBit(16);
		mInstantaneousMeasurementDirection  = value.testBit(17);
		mFactoryCalibrationDate  = value.testBit(18);
		mEnhancedOffsetCompensation  = value.testBit(19);
	}
	
	/**
	 * Returns bit 12 of the mask: true for the 0x1008 example, and false for a mask of 0, where
	 * every flag is false.
	 */
	public boolean isSetCrankLengthSupported() {
		return mCrankLengthAdjustment;
	}

	@Override
	public String toString() {
		// Builds a one-line summary of all twenty flags in field order.
		return "CPMCPF_Packet [pedPwrBal=" + mPedalPowerBalance + " accumTorque=" + mAccumulatedTorque
				+ " wheelRevData=" + mWheelRevolutionData + " crankRevData=" + mCrankRevolutionData +
				" extremeMag=" + mExtremeMagnitudes + " extremeAng=" + mExtremeAngles + " topBottDeadSpot=" + mTopAndBottomDeadSpotAngles +
				" accumEnergy=" + mAccumulatedEnergy + " offsetCompIndic=" + mOffsetCompensationIndicator + " offsetComp=" + mOffsetCompensation +
				" cpmmMasking=" + mCyclingPowerMeasurementCharacteristicContentMasking + " multiLoc=" + mMultipleSensorLocations + 
				" crankLenAdj=" + mCrankLengthAdjustment + " chainLenAdj=" + mChainLengthAdjustment + 
				" chainWeightAdj=" + mChainWeightAdjustment + " spanLenAdj=" + mSpanLengthAdjustment +  " measContext=" + mSensorMeasurementContext + 
				" measDir=" + mInstantaneousMeasurementDirection + " calibDate=" + mFactoryCalibrationDate + 
				" offsetComp="  + mEnhancedOffsetCompensation + "]";
	}

}
