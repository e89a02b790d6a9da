/*
 * Builds a concrete shifting page from a raw payload by reading byte 0 as the page number; only
 * page 1 yields an object, and an unknown page is logged and gives null.
 */
package com.ralrevio.connector.pages.antplus.shifting;

import com.ralrevio.common.log.Logger;

public class ANTPlusShiftingDataPageFactory {
	
	private static final Logger L = new Logger("ANTPlusShiftingDataPageFactory");

	public static ANTPlusShiftingDataPage create(byte payload[]) {
		// Reads payload[0] directly, so an empty payload throws ArrayIndexOutOfBoundsException
		// here.
		ANTPlusShiftingDataPage.Type dataPageType = ANTPlusShiftingDataPage.Type.fromPageNumber(payload[0]);
		ANTPlusShiftingDataPage ret = null;
		switch (dataPageType) {
		case SHIFT_SYSTEM_STATUS:
			ret = new ANTPlusShiftingShiftSystemStatusDataPage(payload);
			break;
			
		case UNKNOWN:
			L.w("Received unknown data page: " + payload[0]);
		}
		return ret;
	}
	
}
