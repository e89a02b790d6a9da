/*
 * Caches device information strings, one per DeviceInfo Type, in a preference file specific to
 * each device address, so values from earlier connections remain readable. processPacket maps each
 * device-information packet to a Type. It stores the string under that Type's name and posts it to
 * listeners. getDeviceInfo reads back from the same store. sendReadDeviceInfo translates a Type to
 * a BTLE characteristic and queues a read on the device. The DeviceInfo capability is registered
 * on connection, not on the first packet.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Here we implement the {@link DeviceInfo} companion interface and also handle reading this
 * device information from the device using BTLE characteristic reads.
 *
 */
public class DeviceInfo_Helper extends CharacteristicHelper implements DeviceInfo {
    
	private static final Logger L = new Logger("DeviceInfo_Helper");

	private final SharedPreferences mPrefs;
	
	private final BTLEDevice mBTLEDevice;
	
    public DeviceInfo_Helper(Context context, String btleDeviceAddr, Observer observer) {
    	// With no BTLEDevice, sendReadDeviceInfo always returns false; only cached values and
    	// incoming packets are available.
    	this(context, btleDeviceAddr, observer, null);
    }
    
	public DeviceInfo_Helper(Context context, String btleDeviceAddr, Observer observer, BTLEDevice btleDevice) {
		super(observer);
		// Including the address in the file name keeps each device's cached values apart.
		mPrefs = context.getSharedPreferences("DeviceInfo_Helper-" + btleDeviceAddr, Context.MODE_PRIVATE);
		mBTLEDevice = btleDevice;
	}
	
	// Interface DeviceInfo ////////////////////////////////////////////////////////////////////////
	
	final CopyOnWriteArraySet<Listener> mDeviceInfoListeners = new CopyOnWriteArraySet<Listener>();
	
	@Override
	public String getDeviceInfo(Type type) {
        // Returns null for a type never received from this device, and otherwise the last stored
        // value, which may come from an earlier session.
        return mPrefs.getString(type.name(), null);
	}

	@Override
	public void addListener(Listener listener) {
		mDeviceInfoListeners.add(listener);
	}

	@Override
	public void removeListener(Listener listener) {
		mDeviceInfoListeners.remove(listener);
	}
	
	@Override
	public boolean sendReadDeviceInfo(Type type) {
		if (mBTLEDevice != null) {
			// SYSTEM_ID maps to null, so it cannot be requested and the method returns false.
			// Otherwise the result reports whether queuing the read succeeded.
			BTLECharacteristic.Type btleType = getCharType(type);
			if (btleType != null) {
				return mBTLEDevice.queueRead(btleType).success();
			}
		}
		return false;
	}
	
	// Inteface CapabilityProvider /////////////////////////////////////////////////////////////////
	
	@Override
	protected void onDeviceConnected()  {
		super.onDeviceConnected();
		// Registered as soon as the device connects, so getDeviceInfo may still return null for
		// every type at that point.
		registerCapability(Capability.CapabilityType.DeviceInfo);
	}

	// Interface CharacteristicHelper //////////////////////////////////////////////////////////////
	
	@Override
	protected void clearListeners() {
		mDeviceInfoListeners.clear();
	}
	
	// Others //////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void processPacket(Packet p) {
		Type infoType = null;
		String infoStr = null;
		switch (p.getType()) {
		case ManufacturerNamePacket: {
			infoType = Type.MANUFACTURER_NAME;
			infoStr = ((ManufacturerNamePacket) p).getManufacturerName();
			break;
		}
		case ModelNumberPacket: {
			infoType = Type.MODEL_NUMBER;
			infoStr = ((ModelNumberPacket) p).getModelNumber();
			break;
		}
		case SerialNumberPacket: {
			infoType = Type.SERIAL_NUMBER;
			infoStr = ((SerialNumberPacket) p).getSerialNumber();
			break;
		}
		case HardwareRevisionPacket: {
			infoType = Type.HARDWARE_REVISION;
			infoStr = ((HardwareRevisionPacket) p).getHardwareRevision();
			break;
		}
		case FirmwareRevisionPacket: {
			infoType = Type.FIRMWARE_REVISION;
			infoStr = ((FirmwareRevisionPacket) p).getFirmwareRevisionName();
			break;
		}
		case SoftwareRevisionPacket: {
			infoType = Type.SOFTWARE_REVISION;
			infoStr = ((SoftwareRevisionPacket) p).getSoftwareRevision();
			break;
		}
		case SystemIdPacket: {
			infoType = Type.SYSTEM_ID;
			// The raw bytes are decoded with the platform default charset.
			infoStr = new String(((SystemIdPacket) p).getSystemId()); // TODO this may not be a string
			break;
		}
		case DeviceNamePacket: {
			infoType = Type.DEVICE_NAME;
			infoStr = ((DeviceNamePacket) p).getDeviceName();
			break;
		}
		default: break;
		}
		
		// Packets of other types, or with a null string, change nothing. A value equal to the
		// stored one is still written again and notified again.
		if ((infoType != null) && (infoStr != null)) {
			mPrefs.edit().putString(infoType.name(), infoStr).apply();
			notifyDeviceInfoData(infoType, infoStr);
		}
	}
	
	private static BTLECharacteristic.Type getCharType(Type type) {
		switch (type) {
		case MANUFACTURER_NAME:
			return BTLECharacteristic.Type.DEVICE_MANUFACTURER_NAME;
		case MODEL_NUMBER:
			return BTLECharacteristic.Type.DEVICE_MODEL_NUMBER;
		case SERIAL_NUMBER:
			return BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER;
		case HARDWARE_REVISION:
			return BTLECharacteristic.Type.DEVICE_HARDWARE_REV;
		case FIRMWARE_REVISION:
			return BTLECharacteristic.Type.DEVICE_FIRMWARE_REV;
		case SOFTWARE_REVISION:
			return BTLECharacteristic.Type.DEVICE_SOFTWARE_REV;
		case SYSTEM_ID:
			return null;
		case DEVICE_NAME:
			return BTLECharacteristic.Type.GENERAL_DEVICE_NAME;
		// Reached only if a Type constant has no case here.
		default: throw new AssertionError(type.name());
		}
	}
	
	private void notifyDeviceInfoData(final Type type, final String value) {
		L.v("notifyDeviceInfoData", type, value);
		
		if (mDeviceInfoListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mDeviceInfoListeners) {
					listener.onDeviceInfo(type, value);
				}
			}
		});
	}
}
