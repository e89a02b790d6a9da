package com.ralrevio.connector.packets.general;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * <p>GATT Device Name Characteristic</p>
 * 
 * <p>The decoded name is trimmed of surrounding whitespace.</p>
 */
public class DeviceNamePacket extends Packet {
	
	private final String deviceName;
	
	public DeviceNamePacket(Decoder decoder) {
		super(Packet.Type.DeviceNamePacket);
		
		// Trimming means a name padded with spaces or trailing newlines compares equal to its bare
		// form; an all-whitespace name becomes empty.
		deviceName = decoder.utf8().trim();
	}
	
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public String toString() {
		return "DeviceNamePacket [deviceName=" + deviceName + "]";
	}

}
