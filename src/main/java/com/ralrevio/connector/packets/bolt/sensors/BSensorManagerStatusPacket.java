/*
 * Carries the status of the sensor manager: a connection state for each of the BTLE and ANT
 * networks, plus whether each network is discovering. The request is the bare
 * SENSOR_MANAGER_STATUS op code byte. The response is that op code followed by a flag byte and the
 * two state codes, and decodeRsp reads the three bytes after the op code in the same order
 * encodeRsp writes them. The decoded Rsp exposes the values through the
 * BoltSensor.BSensorManagerStatus interface.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.packets.Packet;

public class BSensorManagerStatusPacket extends BSensorPacket {

	private static final Logger logger = new Logger("BSensorManagerStatusPacket");
	
	protected BSensorManagerStatusPacket() {
		super(Packet.Type.BSensorManagerStatusPacket);
	}

	/**
	 * Returns a single byte rather than an array, because the request has no body beyond its op
	 * code.
	 */
	public static byte encodeReq() {
		return OpCode.SENSOR_MANAGER_STATUS.getCode();
	}
	
	public static byte[] encodeRsp(HardwareConnectorEnums.HardwareConnectorState btleState, boolean isBtleDiscovering,
			HardwareConnectorEnums.HardwareConnectorState antState, boolean isAntDiscovering) {
		
		// Bit 0x01 marks BTLE discovering and bit 0x02 ANT discovering, so both active gives 0x03
		// and only ANT gives 0x02.
		int flags = 0x00;
		flags |= isBtleDiscovering ? 0x01 : 0x00;
		flags |= isAntDiscovering ? 0x02 : 0x00;
		
		Encoder encoder = new Encoder();
		
		encoder.uint8(OpCode.SENSOR_MANAGER_STATUS.getCode());
		encoder.uint8(flags);
		encoder.uint8(btleState.getCode());
		encoder.uint8(antState.getCode());
		
    	return encoder.toByteArray();
	}

	public static Rsp decodeRsp(Decoder decoder) {
    	try {
    		// BSensorPacket.create has already consumed the op code byte, so the first byte read
    		// here is the flag byte.
    		int flags = decoder.uint8();
    		int btleStateCode = decoder.uint8();
    		int antStateCode = decoder.uint8();
    		
    		// Each bit is tested on its own, and any other bits in the flag byte are ignored.
    		boolean isBtleDiscovering = (flags & 0x01) > 0;
    		boolean isAntDiscovering = (flags & 0x02) > 0;
    		
    		HardwareConnectorEnums.HardwareConnectorState btleState = HardwareConnectorEnums.HardwareConnectorState.fromCode(btleStateCode);
    		
    		// If fromCode does not recognise either state code, the whole response is null. A
    		// decoder exception, such as running out of bytes, also ends in null.
    		if (btleState == null) {
    			logger.e("decodeRsp invalid btleStateCode", btleStateCode);
    			return null;
    		}
    		
    		HardwareConnectorEnums.HardwareConnectorState antState = HardwareConnectorEnums.HardwareConnectorState.fromCode(antStateCode);
    		
    		if (antState == null) {
    			logger.e("decodeRsp invalid antStateCode", antStateCode);
    			return null;
    		}
    		
        	return new Rsp(btleState, isBtleDiscovering, antState, isAntDiscovering);
    	} catch (Exception e) {
    		 logger.e("decodeRsp Exception", e);
    	     return null;
    	}
    }
	
	public static class Rsp extends BSensorManagerStatusPacket implements BoltSensor.BSensorManagerStatus {

		private final HardwareConnectorEnums.HardwareConnectorState btleState;
		
		boolean isBtleDiscovering;
		
		private final HardwareConnectorEnums.HardwareConnectorState antState;
		
		boolean isAntDiscovering;
		
		public Rsp(HardwareConnectorEnums.HardwareConnectorState btleState, boolean isBtleDiscovering,
				HardwareConnectorEnums.HardwareConnectorState antState, boolean isAntDiscovering) {
			this.btleState = btleState;
			this.isBtleDiscovering = isBtleDiscovering;
			this.antState = antState;
			this.isAntDiscovering = isAntDiscovering;
		}
		
		@Override
		public HardwareConnectorEnums.HardwareConnectorState getAntState() {
			return antState;
		}

		@Override
		public HardwareConnectorEnums.HardwareConnectorState getBtleState() {
			return btleState;
		}

		@Override
		public boolean isAntDiscovering() {
			return isAntDiscovering;
		}

		@Override
		public boolean isBtleDiscovering() {
			return isBtleDiscovering;
		}
		
		@Override
		public String toString() {
			return "BSensorManagerStatusPacket.Rsp [btleState=" + btleState + ", isBtleDiscovering=" + isBtleDiscovering
					+ ", antState=" + antState + ", isAntDiscovering=" + isAntDiscovering + "]";
		}

	}
}
