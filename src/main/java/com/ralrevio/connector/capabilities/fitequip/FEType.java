/*
 * Identifies the equipment's model type. fromCode maps a numeric code to a FETypeModelCode, and
 * Data exposes that model code together with a toString. Callers request a read with
 * sendReadFEType, register Listeners for Data, or fetch the current Data.
 */
package com.ralrevio.connector.capabilities.fitequip;

import android.util.SparseArray;

import com.ralrevio.connector.capabilities.Capability;

public interface FEType extends Capability {

	/**
	 * <p/>
	 * {@link #toString} returns enum name
	 * 
	 */
	public enum FETypeModelCode {
		UNKNOWN(0), 
		TREADMILL(1), 
		BIKE(2), 
		STEPPER(3), 
		STEP_MILL(4), 
		CROSS_TRAINER_ELLIPTICAL(5),
		TOTAL_BODY_TRAINER(6), 
		TREAD_CLIMBER(7), 
		ROWER(8), 

		BIKE_RECUMBENT(144), 

		;

		private static final FETypeModelCode[] VALUES = values();

		/**
		 * Filled once from VALUES in the static block and keyed by code; codes run from 0 to 8 and
		 * then jump to 144.
		 */
		private static SparseArray<FETypeModelCode> CODE_LOOKUP = new SparseArray<FEType.FETypeModelCode>();

		static {
			for (FETypeModelCode code : VALUES) {
				CODE_LOOKUP.put(code.getCode(), code);
			}
		}

		private final int mCode;

		private FETypeModelCode(int code) {
			this.mCode = code;
		}

		public int getCode() {
			return mCode;
		}

		public static FETypeModelCode fromCode(int code) {
			FETypeModelCode feModelCode = CODE_LOOKUP.get(code);
			if (feModelCode != null) {
				return feModelCode;
			} else {
				// Unlisted codes, such as 9, fall back to UNKNOWN and never to null.
				return UNKNOWN;
			}
		}

	}
	
	public interface Data extends Capability.Data {

		@Override
		String toString();

		/**
		 * @return see {@link FETypeModelCode}
		 */
		FETypeModelCode getFEModelCode();
		
	}
	
	public interface Listener {

		public void onFETypeData(Data data);

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public boolean sendReadFEType();

	public Data getFETypeData();


}
