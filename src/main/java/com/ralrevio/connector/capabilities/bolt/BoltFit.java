/*
 * Defines the FIT file transfer capability. The Listener receives the start response, chunks of
 * data tagged with a workout id and offset, and the stop response. Result-code enums accompany the
 * start and stop methods that drive a transfer. BStartFitTransferResult stores its code as a byte
 * and resolves it by a linear scan, while BStopFitTransferResult uses a SparseArray built once
 * with a duplicate-code check; both return null for unknown codes.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.util.SparseArray;

import com.ralrevio.connector.capabilities.Capability;

public interface BoltFit extends Capability {

	public interface Listener {

		void onStartFitTransferRsp(int workoutId, long offsetPtr, BStartFitTransferResult result, long bytesLoaded);

		void onFitData(int workoutId, long offsetPtr, byte[] data);

		void onStopFitTransferRsp(int workoutId, BStopFitTransferResult result);
		
	}
	
	public enum BStartFitTransferResult {

		OK(0x00),
		FIT_NOT_FOUND(0x01),
		FIT_DECODING_ERROR(0x02);
		
		public static final BStartFitTransferResult[] VALUES = values();
		
		public byte getCode() {
			return code;
		}
		
		public boolean success() {
			return this == OK;
		}

		/**
		 * The byte code is widened to int for the comparison, so fromCode(0x100) does not match OK
		 * and returns null.
		 */
		public static BStartFitTransferResult fromCode(int code) {
			for (BStartFitTransferResult result : VALUES) {
				if (result.code == code) {
					return result;
				}
			}
			return null;
		}
		
		private final byte code;
		private BStartFitTransferResult(int value) {
			this.code = (byte) value;
		}

	}
	
	public enum BStopFitTransferResult {
		
		OK(0x00),
		OUT_OF_SEQUENCE(0x01),
		DECODING_ERROR(0x02),
		COMPLETE(0x03),
		CANCELLED(0x04),
		WORKOUT_NOT_FOUND(0x05),
		FIT_DECODING_ERROR(0x06);
		
		public static final BStopFitTransferResult[] VALUES = values();
		
		public static BStopFitTransferResult fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
		
		/**
		 * Only COMPLETE counts; OK and CANCELLED both return false.
		 */
		public boolean complete() {
			return this == COMPLETE;
		}
		
		public int getCode() {
			return code;
		}

		private static SparseArray<BStopFitTransferResult> CODE_LOOKUP = new SparseArray<BStopFitTransferResult>();
		static {
			for (BStopFitTransferResult e : VALUES) {
				if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
					throw new AssertionError("Non unique code " + e.code);
				}
				CODE_LOOKUP.put(e.code, e);
			}		
		}
		
		private final int code;
		private BStopFitTransferResult(int code) {
			this.code = code;
		}

	}
	
	void addListener(Listener listener);

	void removeListener(Listener listener);

	boolean sendStartFitTransfer(int workoutId, long offset);
	
	int getTransferringWorkoutId();

	boolean sendStopFitTransfer(int workoutId);

}
