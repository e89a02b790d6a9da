/*
 * Base for the sensor packets that share one leading op code byte, and the entry point that turns
 * an incoming payload into the matching packet. create reads that byte, maps it to an OpCode and
 * passes the rest of the decoder to the matching subclass decoder. Unrecognised codes and
 * UNKNOWN_OP_CODE yield null.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class BSensorPacket extends Packet {

	private static final Logger logger = new Logger("BSensorPacket");

	/**
	 * Wire codes are the ordinals, so START_DISCOVERY is 0 and UNKNOWN_OP_CODE is 6. Reordering or
	 * inserting constants changes what every encoder writes.
	 */
	public enum OpCode {
		START_DISCOVERY,
		STOP_DISCOVERY,
		SENSOR_STATUS,
		SENSOR_STATUS_LAST,
		PAIR_FORGET,
		SENSOR_MANAGER_STATUS,
		UNKNOWN_OP_CODE;
		
		public static final OpCode[] VALUES = values();
		
		private final byte code;
		
		private OpCode() {
			this.code = (byte) this.ordinal();
		}
		
		public byte getCode() {
			return code;
		}

		/**
		 * Searches the cached values linearly, and any code outside 0 to 6 returns null.
		 */
		public static OpCode fromCode(int code) {
			for (OpCode value : VALUES) {
				if (value.code == code)
					return value;
			}
			return null;
		}
	};

	protected BSensorPacket(Packet.Type type) {
		super(type);
	}

	public static BSensorPacket create(Decoder decoder) {

		int opCodeByte = decoder.uint8();
		OpCode opCode = OpCode.fromCode(opCodeByte);

		if (opCode == null) {
			logger.e("Unrecognized opcode", opCodeByte);
			return null;
		}

		switch (opCode) {
		case START_DISCOVERY:
			return BStartDiscoveryPacket.decodeRsp(decoder);
		case STOP_DISCOVERY:
			return BStopDiscoveryPacket.decodeRsp(decoder);
		case SENSOR_STATUS:
			// Sensor status arrives in blob parts: SENSOR_STATUS marks a non-final part and
			// SENSOR_STATUS_LAST the final one.
			return BSensorStatusPacket.decodeRspPart(decoder, false);
		case SENSOR_STATUS_LAST:
			return BSensorStatusPacket.decodeRspPart(decoder, true);
		case PAIR_FORGET:
			return BPairSensorPacket.decodeRsp(decoder);
		case SENSOR_MANAGER_STATUS:
			return BSensorManagerStatusPacket.decodeRsp(decoder);
		case UNKNOWN_OP_CODE:
			logger.e("create UNKNOWN_OP_CODE received");
			return null;
		}

		// Reached only if an OpCode constant has no case above.
		throw new AssertionError(opCode.name());
	}

}
