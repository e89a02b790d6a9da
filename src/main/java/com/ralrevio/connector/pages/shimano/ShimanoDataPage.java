/*
 * Base for the Shimano page types. Each subclass passes the raw message to ANTDataPage and reports
 * its own Type, and Type maps a message's page number to one of these kinds.
 */
package com.ralrevio.connector.pages.shimano;

import com.ralrevio.connector.pages.ANTDataPage;

public abstract class ShimanoDataPage extends ANTDataPage {
	
	protected ShimanoDataPage(byte[] msg) {
		super(msg);
	}
	
	public abstract Type getPageType();
	
	public static enum Type {
		
		BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS	(0),
		GEAR_SHIFTING_ADJUSTMENT			(2),
		SUSPENSION_STATUS					(3),
		SWITCH_STATUS						(4),
		BIKE_STATUS							(17),
		ANT_SLAVE_STATUS					(128),
		
		/**
		 * Returned for any page number without a match. 0xffff lies outside the 0–255 range of a
		 * page-number byte, so no received page maps to it.
		 */
		UNKNOWN								(0xffff);
		
		private static final Type[] VALUES = Type.values();
		
		private final int mPageNumber;
		
		private Type(int pageNumber) {
			mPageNumber = pageNumber;
		}
		
		/**
		 * Private int overload, separate from Object.equals, that compares only the page number.
		 */
		private boolean equals(int pageNumber) {
			return pageNumber == mPageNumber;
		}
		
		/**
		 * Linear scan over the cached values. For example, 17 gives BIKE_STATUS and 5 gives
		 * UNKNOWN.
		 */
		public static Type fromPageNumber(int pageNumber) {
			for (Type type : VALUES) {
				if (type.equals(pageNumber)) {
					return type;
				}
			}
			return UNKNOWN;
		}
		
		public int getPageNumber() {
			return mPageNumber;
		}
	}
}
