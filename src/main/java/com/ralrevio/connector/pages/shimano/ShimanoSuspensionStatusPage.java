/*
 * Decodes a suspension-status page, where byte 1 holds a position code that
 * SuspensionPosition.fromRaw turns into a constant. Codes without a matching constant become
 * NO_SUSPENSION, so the stored position is never null.
 */
package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;

public class ShimanoSuspensionStatusPage extends ShimanoDataPage {
	
	protected static final int OFFSET_SUSPENSION_POSITION = 1;	protected static final int SIZE_SUSPENSION_POSITION = 1;
	
	private final SuspensionPosition mSuspensionPosition;

	public ShimanoSuspensionStatusPage(byte[] msg) {
		super(msg);
		mSuspensionPosition = SuspensionPosition.fromRaw((int) MessageUtils.numberFromBytes(msg, OFFSET_SUSPENSION_POSITION, SIZE_SUSPENSION_POSITION));
	}
	
	public SuspensionPosition getSuspensionPosition() {
		return mSuspensionPosition;
	}

	@Override
	public String toString() {
		return "ShimanoSuspensionStatusPage [pos=" + mSuspensionPosition + "]";
	}

	@Override
	public Type getPageType() {
		return Type.SUSPENSION_STATUS;
	}

	public static enum SuspensionPosition {
		
		DESCEND				(0),
		TRAIL				(1),
		CLIMB				(2),
		/**
		 * Also the fallback for any unmatched code, so an unknown value such as 5 reads the same
		 * as an explicit 0xff.
		 */
		NO_SUSPENSION		(0xff);
		
		private static final SuspensionPosition[] VALUES =  values();
		
		private final int mRawPosition;
		
		private SuspensionPosition(int rawPosition) {
			mRawPosition = rawPosition;
		}
		
		/**
		 * Private int overload, separate from Object.equals, that compares only the raw code.
		 */
		private boolean equals(int rawPosition) {
			return rawPosition == mRawPosition;
		}
		
		/**
		 * Starts from NO_SUSPENSION and replaces it with the first constant whose code matches.
		 * For example, 2 gives CLIMB and 3 gives NO_SUSPENSION.
		 */
		public static final SuspensionPosition fromRaw(int rawPosition) {
			SuspensionPosition ret = NO_SUSPENSION;
			
			for (SuspensionPosition pos : VALUES) {
				if (pos.equals(rawPosition)) {
					ret = pos;
					break;
				}
			}
			
			return ret;
		}
	}
}
