/*
 * Defines the sensor management capability: starting and stopping discovery, pairing and
 * forgetting sensors by int id, and querying the status of single sensors and of the sensor
 * manager. Status is exposed through two getter-only interfaces, BSensorStatus per sensor and
 * BSensorManagerStatus for the ANT and BTLE states. These are available both from getters and
 * through the Listener. BPairResult maps codes through a SparseArray filled once with a
 * duplicate-code check.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.util.SparseArray;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Map;

public interface BoltSensor extends Capability {

	public interface Listener {
		void onSensorStatus(BSensorStatus bSensorStatus);
		/**
		 * Pairing and forgetting share BPairResult, so NOT_FOUND is the only non-OK outcome for
		 * either.
		 */
		void onPairSensorRsp(int sensorId, BPairResult result);
		void onStartDiscoveryRsp(DiscoveryResult result);
		void onStopDiscoveryRsp();
		void onForgetSensorRsp(int sensorId, BPairResult result);
		void onSensorManagerStatus(BSensorManagerStatus bSensorManagerStatus);
	}
	
	public interface BSensorStatus {
		int getSensorId();
		ProductType getProductType();
		boolean isAvailable();
		boolean isPaired();
		String getHardwareVersion();
		String getFirmwareVersion();
		String getDisplayName();
		int getRssi();
		HardwareConnectorEnums.SensorConnectionState getConnectionState();
		String getConnectionParamsId();
	}
	
	public interface BSensorManagerStatus {
		HardwareConnectorEnums.HardwareConnectorState getAntState();
		boolean isAntDiscovering();
		HardwareConnectorEnums.HardwareConnectorState getBtleState();
		boolean isBtleDiscovering();
	}
	
	public enum BPairResult {
		OK(0),
		NOT_FOUND(1);
		
		public static final BPairResult[] VALUES = values();
		
		public int getCode() {
			return code;
		}
		
		/**
		 * Returns null for any code other than 0 and 1, since SparseArray.get yields null for a
		 * missing key.
		 */
		public static BPairResult fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
		
		private static SparseArray<BPairResult> CODE_LOOKUP = new SparseArray<BPairResult>();
		static {
			for (BPairResult e : VALUES) {
				if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
					throw new AssertionError("Non unique code");
				}
				CODE_LOOKUP.put(e.code, e);
			}		
		}
		
		private final int code;
		private BPairResult(int code) {
			this.code = code;
		}
	}

	void addListener(Listener listener);
	void removeListener(Listener listener);
	
	/** 
	 * Retrieve {@link BSensorStatus} for specific {@code sensorId}
	 */
	BSensorStatus getSensorStatus(int sensorId);
	
	Map<Integer,BSensorStatus> getSensors();

	boolean sendStartDiscovery();
	
	boolean sendStopDiscovery();
	
	boolean sendPairSensor(int sensorId);

	boolean sendForgetSensor(int sensorId);

	boolean sendGetAllSensorStatus();

	boolean sendGetSensorManagerStatus();

	BSensorManagerStatus getSensorManagerStatus();
}
