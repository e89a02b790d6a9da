/*
 * Subscribes to battery events from a common ANT+ plugin connection and turns each event into a
 * BatteryStatePacket for the subclass's processPacket. registerForBatteryUpdates subscribes only
 * when the sensor type can have the Battery capability and the connection is an AntPlusCommonPcc.
 * Each event's level is stored per component in a map guarded by mustLock. Every packet receives
 * that whole map, so it carries the latest level of each component seen so far, not only the one
 * that changed.
 */
package com.ralrevio.connector.conn.devices.ant;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * A wrapper around AntPlusCommonPcc.IBatteryStatusReceiver.
 */
abstract class ANTReceiverBatteryStatus {

	/**
	 * Holds the state that callbacks share; its map is read and written only while synchronized on
	 * the mustLock instance.
	 */
	private static class MustLock {
		final Map<SensorComponent, Battery.BatteryLevel> componentBatteryLevels = new HashMap<SensorComponent, Battery.BatteryLevel>();
	}

	private final AntPlusCommonPcc.IBatteryStatusReceiver mBatteryStatusReceiver = new AntPlusCommonPcc.IBatteryStatusReceiver() {

		@Override
		public final void onNewBatteryStatus(final long estTimestamp,
				final EnumSet<EventFlag> eventFlags,
				final long cumulativeOperatingTime,
				final BigDecimal batteryVoltage, final BatteryStatus batteryStatus,
				final int coarseVoltage, final int fractionalVoltage,
				final int numberBatteries) {
			Battery.BatteryLevel batteryLevel = null;

			// An event whose status is null or has no BatteryLevel mapping is logged and dropped,
			// so no packet is sent and the stored levels stay as they were.
			if (batteryStatus == null) {
				L().e("<< PCC onNewBatteryStatus batteryStatus null");
				return;
			} else {
				batteryLevel = ANTDeviceUtils.toBatteryLevel(batteryStatus);
				if (batteryLevel == null) {
					L().e("<< PCC onNewBatteryStatus invalid batteryStatus", batteryStatus);
					return;
				}
			}

			// The component's type comes from the sensor type and numberBatteries, and the
			// component also stores numberBatteries; it serves as the map key for this event's
			// level.
			final SensorComponent.ComponentType componentType = ANTDeviceUtils.toComponentType(antSensorType, numberBatteries);
			final SensorComponent battComponent = new SensorComponent(componentType, numberBatteries);

			final BatteryStatePacket btPacket;

			// The update and the packet's construction share one lock, so the packet sees the map
			// including this update. processPacket is called after the lock is released, so
			// subclass code never runs while holding it.
			synchronized (mustLock) {
				mustLock.componentBatteryLevels.put(battComponent, batteryLevel);
				btPacket = new BatteryStatePacket(fractionalVoltage, mustLock.componentBatteryLevels);
			}
			
			L().v("<< PCC onNewBatteryStatus", batteryStatus, batteryLevel, componentType);
			processPacket(btPacket);
		}
	};

	private final MustLock mustLock = new MustLock();
	private final ANTSensorType antSensorType;

	ANTReceiverBatteryStatus(ANTSensorType antSensorType) {
		this.antSensorType = antSensorType;
	}

	void registerForBatteryUpdates(AntPluginPcc antPluginPcc) {
		// Sensor types that cannot report a battery are skipped, and no receiver is subscribed for
		// them.
		if (!antSensorType.isPossibleCapability(Capability.CapabilityType.Battery)) {
			L().d("registerForBatteryUpdates battery not supported for", antSensorType);
			return;
		}
		
		if (antPluginPcc instanceof AntPlusCommonPcc) {
			AntPlusCommonPcc commonPcc = (AntPlusCommonPcc) antPluginPcc;

			L().d(">> PCC AntPlusCommonPcc subscribeBatteryStatusEvent");
			commonPcc.subscribeBatteryStatusEvent(mBatteryStatusReceiver);
		} else {
			L().e("registerForBatteryUpdates unexpected class", antPluginPcc.getClass()
					.getSimpleName());
		}
	}

	protected abstract Logger L();

	protected abstract void processPacket(BatteryStatePacket packet);
}
