/*
 * Builds the page object for a raw message. It reads the page number from byte 0, maps it to a
 * Type and calls the matching constructor.
 */
package com.ralrevio.connector.pages.shimano;

import com.ralrevio.common.log.Logger;

public class ShimanoDataPageFactory {
	
	private static final Logger L = new Logger("ShimanoDataPageFactory");
	
	public static ShimanoDataPage create(byte[] msg) {
		// Page numbers are unsigned bytes
		int pageNumber = msg[0] & 0xff;
		final ShimanoDataPage.Type pageType = ShimanoDataPage.Type.fromPageNumber(pageNumber);
		switch (pageType) {
		
		case ANT_SLAVE_STATUS:
			return new ShimanoAntSlaveStatusPage(msg);
			
		case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
			return new ShimanoBatteryLevelAndNumberOfSpeedsPage(msg);
			
		case BIKE_STATUS:
			return new ShimanoBikeStatusPage(msg);
			
		case GEAR_SHIFTING_ADJUSTMENT:
			return new ShimanoGearShiftingAdjustmentPage(msg);
			
		case SUSPENSION_STATUS:
			return new ShimanoSuspensionStatusPage(msg);
			
		case SWITCH_STATUS:
			return new ShimanoSwitchStatusPage(msg);
			
		// Unknown page numbers are logged and return null, so callers must check the result before
		// using it.
		case UNKNOWN:
			L.w("create unknown pageNumber", pageNumber);
			return null;
		
		// Reached only if a Type constant is added without a case here.
		default:
			throw new AssertionError(pageType.name());
		}
	}
}
