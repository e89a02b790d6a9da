/*
 * Tap-detection capability whose data is read and reset per TapType. Each Data carries an
 * accumulated tap count and its tap type, and Listener reports new data as well as the reset of
 * one type.
 */
package com.ralrevio.connector.capabilities;

public interface DeviceTap extends Capability {

	public enum TapType {
		/**
		 * Tap detected from user - tap detected from strong acceleration profiles
		 */
		SINGLE,
		DOUBLE,
		
	}

	public interface Data extends Capability.Data {

		public long getAccumulatedTaps();

		public TapType getTapType();

	}

	public interface Listener {

		public void onDeviceTapData(Data data);

		public void onDeviceTapDataReset(TapType tapType);

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public Data getDeviceTapData(TapType tapType);

	public void resetDeviceTapData(TapType tapType);    

}
