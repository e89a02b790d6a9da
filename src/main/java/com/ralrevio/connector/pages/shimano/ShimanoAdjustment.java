package com.ralrevio.connector.pages.shimano;

/**
 * A simple class to represent an adjustment based on its minimum, maximum, and 
 * current values.<br>
 * This can be interpreted in many different ways depending on the context of the underlying 
 * adjustment function.
 */
public class ShimanoAdjustment {

	public static final int NO_ADJUSTMENT_FUNCTION_VALUE = 0xFF;
	
	private final boolean mHasAdjustment;
	private final int mCurrentAdjustment;
	private final int mMinimumAdjustment;
	private final int mMaximumAdjustment;
	
	/**
	 * The offset is added to all three raw values, including the 0xFF sentinel. With offset -128,
	 * a current of 0x85 becomes 5.
	 */
	public ShimanoAdjustment(int currentRaw, int minimumRaw, int maximumRaw, int adjustmentOffset) {
		// Only currentRaw decides whether an adjustment exists. When it is 0xFF, the min and max
		// values are still populated but carry no meaning.
		mHasAdjustment = NO_ADJUSTMENT_FUNCTION_VALUE != currentRaw;
		mCurrentAdjustment = currentRaw + adjustmentOffset;
		mMinimumAdjustment = minimumRaw + adjustmentOffset;
		mMaximumAdjustment = maximumRaw + adjustmentOffset;
	}
	
	public boolean hasAdjustment() {
		return mHasAdjustment;
	}
	
	public int getCurrentAdjustment() {
		return mCurrentAdjustment;
	}
	
	public int getMinAdjustment() {
		return mMinimumAdjustment;
	}
	
	public int getMaxAdjustment() {
		return mMaximumAdjustment;
	}
	
	@Override
	public String toString() {
		return "ShimanoAdjustment [hasAdj=" + mHasAdjustment + ", curr=" + mCurrentAdjustment + ", min=" + mMinimumAdjustment + ", max=" + mMaximumAdjustment + "]";
	}
}
