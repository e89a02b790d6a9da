/*
 * Maps the integer component codes 0 to 10 and 15 onto enum constants, with fromCode doing a
 * linear scan over a cached values() array.
 */
package com.ralrevio.connector.pages.antplus.shifting;

public enum ANTPlusShiftingComponentType {
	SYSTEM(0), 
	FRONT_DERAILLEUR(1), 
	REAR_DERAILLEUR(2), 
	LEFT_SHIFTER(3), 
	RIGHT_SHIFTER(4), 
	EXTENSION_SHIFTER_ONE(5),
	LEFT_EXTENSION_SHIFTER_ONE(6),
	RIGHT_EXTENSION_SHIFTER_ONE(7), 
	EXTENSION_SHIFTER_TWO(8),
	LEFT_EXTENSION_SHIFTER_TWO(9),
	RIGHT_EXTENSION_SHIFTER_TWO(10),
	UNKNOWN(0xf)
	;
	
	private static final ANTPlusShiftingComponentType VALUES[] = values();
	
	private final int mCode;
	
	ANTPlusShiftingComponentType(int code) {
		mCode = code;
	}
	
	public static ANTPlusShiftingComponentType fromCode(int code) {
		for (ANTPlusShiftingComponentType val : VALUES) {
			if (val.getCode() == code)
				return val;
		}
		// Codes with no constant, such as 11 to 14, give null rather than UNKNOWN, so callers must
		// check.
		return null;
	}
	
	public int getCode() {
		return mCode;
	}
}
