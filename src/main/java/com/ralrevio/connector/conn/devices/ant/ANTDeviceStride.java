/*
 * Reads an ANT+ stride speed and distance monitor through the plugin's AntPlusStrideSdmPcc and
 * turns its events into RSCM_Packet values, which the RSCM helper registered in init handles.
 * requestAccess asks the plugin for the device. The result receiver forwards the outcome and, when
 * a pcc comes back, subscribes the stride count, cadence, speed and distance receivers. Cadence
 * and speed are held back until a positive value has been seen once, tracked in shared flags
 * guarded by their own lock. Every packet is stamped with wall-clock time, not the plugin's
 * estimated timestamp.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.stacks.ant.ANTSettings;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * ANT+ stride based speed and distance sensor.
 */
class ANTDeviceStride extends ANTDevice {
	
	private final Logger L;

	public ANTDeviceStride(Context context, ANTSensorConnectionParams connParams, BaseDevice.Observer observer) {
		super(context, connParams, observer);
		L = new Logger("ANTDeviceStride:" + connParams.getDeviceNumber());
	}

	@Override
	protected Logger L() {
		return L;
	}
	
	/**
	 * These fields may be read or written only while holding ML. Once set to true they are never
	 * reset.
	 */
	private static class MustLock {
		boolean detectedCadenceSupport = false;
		boolean detectedSpeedSupport = false;
	}
	private final MustLock ML = new MustLock();
	
	private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> mPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc>() {

		@Override
		public void onResultReceived(AntPlusStrideSdmPcc pcc, RequestAccessResult requestAccessResult, DeviceState deviceState) {
			L.i("<< PCC onResultReceived", requestAccessResult, deviceState);
			
			// A null result is neither forwarded nor followed by subscriptions.
			if (requestAccessResult == null) {
				L.e("onResultReceived requestAccessResult null");
				return;
			}
			
			// The result is forwarded first. Subscriptions happen only when a pcc is supplied, so
			// a failed request subscribes nothing.
			onRequestAccessResult(pcc, requestAccessResult, deviceState);
			
			if (pcc != null) {
				L.d(">> PCC subscribeStrideCountEvent");
				pcc.subscribeStrideCountEvent(mStrideCountReceiver);

				L.d(">> PCC subscribeInstantaneousCadenceEvent");
				pcc.subscribeInstantaneousCadenceEvent(mInstantaneousCadenceReceiver);

				L.d(">> PCC subscribeInstantaneousSpeedEvent");
				pcc.subscribeInstantaneousSpeedEvent(mInstantaneousSpeedReceiver);

				L.d(">> PCC subscribeDistanceEvent");
				pcc.subscribeDistanceEvent(mDistanceReceiver);
			}
		}
	};
	
	private final AntPlusStrideSdmPcc.IStrideCountReceiver mStrideCountReceiver = new AntPlusStrideSdmPcc.IStrideCountReceiver() {
		@Override
		public void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long strideCount) {
			RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
			// Each reported stride counts as two steps. For example, 150 strides gives 300 steps.
			packet.setAccumulatedSteps(strideCount * 2L);
			processPacket(packet);
		}
	};
	
	private final AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver mInstantaneousCadenceReceiver = new AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver() {
		@Override
		public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence) {
			synchronized (ML) {
				// A compareTo result of 1 means strictly greater than zero. Until one positive
				// cadence arrives, zero readings send nothing. After that, zeros are passed on as
				// well, for example when stopping.
				if (instantaneousCadence.compareTo(BigDecimal.ZERO) == 1) {
					ML.detectedCadenceSupport = true;
				}
				if (ML.detectedCadenceSupport) {
					RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
					// The cadence is doubled and truncated. For example, 85.6 becomes 171.2, which
					// is sent as 171 rpm.
					packet.setCadenceRpm(instantaneousCadence.multiply(new BigDecimal(2)).intValue());
					processPacket(packet);
				}				
			}
		}
	};
	
	private final AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver mInstantaneousSpeedReceiver = new AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver() {
		@Override
		public void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed) {
			synchronized (ML) {
				// Speed uses the same rule as cadence: nothing is sent until one positive speed
				// has been seen, then every value is sent.
				if (instantaneousSpeed.compareTo(BigDecimal.ZERO) == 1) {
					ML.detectedSpeedSupport = true;
				}
				if (ML.detectedSpeedSupport) {
					RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
					packet.setSpeedMps(instantaneousSpeed.doubleValue());
					processPacket(packet);
				}
			}
		}
	};
	
	private final AntPlusStrideSdmPcc.IDistanceReceiver mDistanceReceiver = new AntPlusStrideSdmPcc.IDistanceReceiver() {
		@Override
		public void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal distance) {
			// There is no detection flag here, so a distance of zero or less is always dropped.
			if (distance.compareTo(BigDecimal.ZERO) == 1) {
				RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
				// Converted to tenths of a metre and truncated. For example, 1234.56 becomes
				// 12345.6, which is sent as 12345.
				packet.setTotalDistance_1_10m(distance.multiply(new BigDecimal(10)).longValue());
				processPacket(packet);
			}
		} 
	};

	@Override
	public void init() {
		super.init();
		registerHelper(new RSCM_Helper(getHelperObserver()));
	}
	
	@Override
	protected void requestAccess(Context context) {
		L.d(">> PCC requestAccess AntPlusStrideSdmPcc");
		// The result arrives at mPluginAccessResultReceiver, and state changes go to the shared
		// mDeviceStateChangeReceiver. The search threshold is read from ANTSettings on each call.
		AntPlusStrideSdmPcc.requestAccess(context, getDeviceNumber(), ANTSettings.getSearchProximityThreshold(context), mPluginAccessResultReceiver, mDeviceStateChangeReceiver);
	}
	
}
