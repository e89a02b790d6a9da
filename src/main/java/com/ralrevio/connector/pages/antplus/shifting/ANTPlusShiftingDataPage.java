/*
 * Abstract base for shifting pages: the constructor hands the payload to ANTDataPage, then
 * resolves the page number that base reports into a Type, which getPageType and toString expose.
 */
package com.ralrevio.connector.pages.antplus.shifting;

import com.ralrevio.connector.pages.ANTDataPage;

public abstract class ANTPlusShiftingDataPage extends ANTDataPage {
	
	protected final Type mPageType;
	
	public enum Type {
		SHIFT_SYSTEM_STATUS(1), 
		UNKNOWN(0xff)
		;
		
		private static final Type VALUES[] = values();
		
		private final int mPageNumber;
	
		Type(int code) {
			this.mPageNumber = code;
		}
		
		/**
		 * Overloads equals with an int argument instead of overriding Object.equals, so it serves
		 * only the lookup below.
		 */
		private boolean equals(int pageNumber) {
			return pageNumber == mPageNumber;
		}
		
		public static Type fromPageNumber(int pageNumber) {
			
			// Starting at UNKNOWN means a page number with no constant, such as 2, yields UNKNOWN
			// instead of null.
			Type ret = Type.UNKNOWN;
			
			for (Type val : VALUES) {
				if (val.equals(pageNumber)) {
					ret = val;
					break;
				}
			}
			
			return ret;
		}
	}
	
	protected ANTPlusShiftingDataPage(byte[] payload) {
		super(payload);
		
		mPageType = Type.fromPageNumber(getPageNumber());
	}
	
	public Type getPageType() {
		return mPageType;
	}
	
	@Override
	public String toString() {
		return mPageType + ":" + getPayloadAsString();
	}
}
