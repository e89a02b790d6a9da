/*
 * Subscribes to device-identity events from an ANT+ plugin connection and turns each event into
 * device packets (hardware and firmware revision, manufacturer name, model number, serial number)
 * for the subclass's processPacket. registerForDeviceInfoUpdates picks receivers by the
 * connection's class. An AntPlusCommonPcc gets the manufacturer-identification and
 * product-information receivers, an AntPlusLegacyCommonPcc gets the manufacturer-and-serial and
 * version-and-model receivers, and any other class is only logged as an error. Nothing is
 * subscribed when the sensor type cannot have the DeviceInfo capability. The receivers keep no
 * state between events; each event's values are forwarded at once.
 */
package com.ralrevio.connector.conn.devices.ant;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;

import java.util.EnumSet;

/**
 * A wrapper around AntPlusCommonPcc and AntPlusLegacyCommonPcc device info callbacks.
 */
public abstract class ANTReceiverDeviceInfo {

	private final ANTSensorType antSensorType;

	protected ANTReceiverDeviceInfo(ANTSensorType antSensorType) {
		this.antSensorType = antSensorType;
	}

	private final AntPlusCommonPcc.IManufacturerIdentificationReceiver mManufacturerIdentificationReceiver = new AntPlusCommonPcc.IManufacturerIdentificationReceiver() {

		@Override
		public void onNewManufacturerIdentification(long estTimestamp,
				EnumSet<EventFlag> eventFlags, int hardwareRevision,
				int manufacturerId, int modelNumber) {
			// fromCode never returns null, so man always has a value. ManufacturerNamePacket gets
			// the enum's toString, which this enum does not override, so it is the constant name
			// (id 32 gives "WAHOO_FITNESS") rather than the display key; an unlisted id gives
			// "INVALID".
			ANTPlusManufacturer man = ANTPlusManufacturer.fromCode(manufacturerId);
			
			L().v("<< PCC onNewManufacturerIdentification hw=" + hardwareRevision, "man=" + man,
					"model=" + modelNumber);			
			// One event yields three packets, always in the order hardware revision, manufacturer
			// name, model number.
			processPacket(new HardwareRevisionPacket(hardwareRevision));
			processPacket(new ManufacturerNamePacket(man.toString()));
			processPacket(new ModelNumberPacket(modelNumber));
		}
	};

	private final AntPlusCommonPcc.IProductInformationReceiver mProductInformationReceiver = new AntPlusCommonPcc.IProductInformationReceiver() {

		@Override
		public void onNewProductInformation(long estTimestamp,
				EnumSet<EventFlag> eventFlags, int mainSoftwareRevision,
				int supplementalSoftwareRevision, long supplementalSerialNumber) {
			
			// Builds the firmware revision string from the main revision, with the supplemental
			// revision appended after a dot.
			StringBuilder softwareRevisionBuilder = new StringBuilder(Integer.toString(mainSoftwareRevision));
			
			// The supplemental part is appended only when it lies in 0..254: main 3 with
			// supplemental 12 gives "3.12", while supplemental 255 or a negative value gives just
			// "3".
			if(supplementalSoftwareRevision >=0 && supplementalSoftwareRevision < 255){
				softwareRevisionBuilder.append('.');
				softwareRevisionBuilder.append(Integer.toString(supplementalSoftwareRevision));
			}		
			
			L().v("<< PCC onNewProductInformation sw=" + softwareRevisionBuilder,
					"serial=" + supplementalSerialNumber);			
			processPacket(new FirmwareRevisionPacket(softwareRevisionBuilder.toString()));
			// The current profile supplies the serial as a long, while the legacy receiver below
			// passes an int.
			processPacket(new SerialNumberPacket(supplementalSerialNumber));
		}
	};

	private final AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver mManufacturerAndSerialReceiver = new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {

		@Override
		public void onNewManufacturerAndSerial(long estTimestamp,
				EnumSet<EventFlag> eventFlags, int manufacturerId, int serialNumber) {
			// Uses the same id-to-name mapping as the current-profile receiver, so an unlisted id
			// also yields "INVALID".
			ANTPlusManufacturer man = ANTPlusManufacturer.fromCode(manufacturerId);
			
			L().v("<< PCC onNewManufacturerAndSerial man=" + man, "serial=" + serialNumber);
			processPacket(new ManufacturerNamePacket(man.toString()));
			processPacket(new SerialNumberPacket(serialNumber));
		}
	};

	private final AntPlusLegacyCommonPcc.IVersionAndModelReceiver mVersionAndModelReceiver = new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {

		@Override
		public void onNewVersionAndModel(long estTimestamp,
				EnumSet<EventFlag> eventFlags, int hardwareVersion,
				int softwareVersion, int modelNumber) {
			// The legacy version is a single integer with no supplemental part, so a version of 7
			// becomes "7".
			final String sw = Integer.toString(softwareVersion);
			
			L().v("<< PCC onNewVersionAndModel hw=" + hardwareVersion, "sw=" + sw, "model=" + modelNumber);
			processPacket(new HardwareRevisionPacket(hardwareVersion));
			processPacket(new FirmwareRevisionPacket(sw));
			processPacket(new ModelNumberPacket(modelNumber));
		}
	};

	void registerForDeviceInfoUpdates(AntPluginPcc antPluginPcc) {
		if (!antSensorType.isPossibleCapability(Capability.CapabilityType.DeviceInfo)) {
			L().d("registerForBatteryUpdates battery not supported for", antSensorType);
			return;
		}
		
		// The AntPlusCommonPcc branch is tested first; a connection that matches neither class
		// only logs an error, and no receiver is registered.
		if (antPluginPcc instanceof AntPlusCommonPcc) {
			AntPlusCommonPcc commonPcc = (AntPlusCommonPcc) antPluginPcc;
			L().d(">> PCC AntPlusCommonPcc subscribeManufacturerIdentificationEvent");
			commonPcc.subscribeManufacturerIdentificationEvent(mManufacturerIdentificationReceiver);
			L().d(">> PCC AntPlusCommonPcc subscribeProductInformationEvent");
			commonPcc.subscribeProductInformationEvent(mProductInformationReceiver);

		} else if (antPluginPcc instanceof AntPlusLegacyCommonPcc) {
			AntPlusLegacyCommonPcc lcommonPcc = (AntPlusLegacyCommonPcc) antPluginPcc;
			L().d(">> PCC AntPlusLegacyCommonPcc subscribeProductInformationEvent");
			lcommonPcc.subscribeManufacturerAndSerialEvent(mManufacturerAndSerialReceiver);

			L().d(">> PCC AntPlusLegacyCommonPcc subscribeProductInformationEvent");
			lcommonPcc.subscribeVersionAndModelEvent(mVersionAndModelReceiver);

		} else {
			L().e("registerForDeviceInfoUpdates unexpected class", antPluginPcc.getClass()
					.getSimpleName());
		}
	}

	protected abstract Logger L();

	protected abstract void processPacket(Packet packet);

}
