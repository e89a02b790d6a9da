/*
 * Models the equipment's operating state. fromCode turns a raw numeric code into an FEStateCode,
 * and each code collapses to a four-way FEStateCodeSimple. Data pairs that code with an
 * FEStateEvent. Callers request a read with sendReadFEState, register Listeners, or fetch the
 * current Data.
 */
package com.ralrevio.connector.capabilities.fitequip;

import android.util.SparseArray;

import com.ralrevio.connector.capabilities.Capability;

public interface FEState extends Capability {

	public enum FEStateCodeSimple {
		STOPPED, 
		ACTIVE, 
		PAUSED,
		UNKNOWN;
		
		public boolean isLive() {
			// Only ACTIVE and PAUSED count as live; STOPPED and UNKNOWN do not.
			return this == ACTIVE || this == PAUSED; 
		}
	}
	
	/**
	 * {@link #toString} returns enum name
	 *
	 */
	public enum FEStateCode {
		UNKNOWN(0), 
		IDLE(1), 
		PAUSED(2), 
		
		INUSE(10), 
		INUSE_WARM_UP(11), 
		INUSE_LOW_INTENSITY(12), 
		INUSE_HIGH_INTENSITY(13), 
		INUSE_RECOVERY(14), 
		INUSE_CUSTOM_STATE(127), 
		
		FINISHED(128), 
		;
		
		/**
		 * Filled once in the static block from every constant, so fromCode is a single lookup even
		 * though codes are not contiguous (0-2, 10-14, 127, 128).
		 */
		private static SparseArray<FEStateCode> CODE_LOOKUP = new SparseArray<FEState.FEStateCode>();
		
		static {
			for (FEStateCode feStateCode : FEStateCode.values()) {
				CODE_LOOKUP.put(feStateCode.getCode(), feStateCode);
			}
		}

		private final int mCode;

		FEStateCode(int code) {
			this.mCode = code;
		}

		public int getCode() {
			return mCode;
		}

		public FEStateCodeSimple getFEStateCodeSimple() {
			switch (this) {
			case UNKNOWN:
				return FEStateCodeSimple.UNKNOWN;
			case INUSE:
			case INUSE_WARM_UP:
			case INUSE_LOW_INTENSITY:
			case INUSE_HIGH_INTENSITY:
			case INUSE_RECOVERY:
			case INUSE_CUSTOM_STATE:
				return FEStateCodeSimple.ACTIVE;
			case PAUSED:
				return FEStateCodeSimple.PAUSED;
			case IDLE:
			case FINISHED:
				return FEStateCodeSimple.STOPPED;
			}
			
			// Every constant has a case above, but Java still requires a return after a switch
			// with no default.
			return FEStateCodeSimple.UNKNOWN;
		}
		
		public static FEStateCode fromCode(int code) {
			FEStateCode feStateCode = CODE_LOOKUP.get(code);
			if (feStateCode != null) {
				return feStateCode;
			} else {
				// Any unlisted code, such as 3 or 129, falls back to UNKNOWN rather than null.
				return UNKNOWN;
			}
		}
	}
	
	/**
	 * <p/>
	 * {@link #toString} returns enum name
	 * 
	 */
	public enum FEStateEvent {
		START, 
		PAUSE, 
		STOP, 
		;
	}
	
	public interface Data extends Capability.Data {
		
		public FEStateCode getFEStateCode();
		
		public FEStateEvent getFEStateEvent(); 
		
	}
	
	public interface Listener {
		
		public void onFEStateData(Data data);
		
	}
	
	public void addListener(Listener listener);
	
	public void removeListener(Listener listener);
	
	public boolean sendReadFEState();
	
	public Data getFEStateData();

}
