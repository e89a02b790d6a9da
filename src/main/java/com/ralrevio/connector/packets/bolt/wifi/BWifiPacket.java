package com.ralrevio.connector.packets.bolt.wifi;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

/**
 * This class represents Bolt WiFi messages.
 * <p>
 * This class can be used to read WiFi state and send commands.
 */
public abstract class BWifiPacket extends BPacket {
	private final static Logger logger = new Logger("BWifiPacket");
	/**
	 * OpCode (command/type) for Wifi.
	 */
	public static enum OpCode {
		
		CONNECT(0x05),
		CONNECT_HIDDEN(0x0B),
		CONNECT_HIDDEN_LAST(0x0C),
		CONNECT_HIDDEN_RSP(0x0D),
		FORGET(0x06),
		START_SCAN(0x02),
		STOP_SCAN(0x03),
		WIFI_NETWORK_DATA(0x07),
		WIFI_NETWORK_NAME(0x08),
		WIFI_STATE(0x04),
		ALLOW(0x09),
		UNKNOWN_OP_CODE(0x0A);

		/**
		 * Maps each wire code to its constant; filled once when the enum loads and only read
		 * afterwards.
		 */
		private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<OpCode>();
		static {
			for (OpCode type : OpCode.values()) {
				// A repeated code would make one constant unreachable by fromCode, so class
				// loading fails on a duplicate instead.
				if (CODE_LOOKUP.indexOfKey(type.getCode()) >= 0) {
					throw new AssertionError("Non unique code");
				}
				CODE_LOOKUP.put(type.getCode(), type);
			}
		}

		private final int opCode;

		private OpCode(int code) {
			this.opCode = code;
		}

		public int getCode() {
			return opCode;
		}
		
		/**
		 * Returns null for any code not listed, which callers treat as an unrecognised packet.
		 */
		public static OpCode fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}

	}
	public BWifiPacket(Packet.Type type) {
		super(type);
	}
	
	/**
	 * Parses the Decoder and attempts to build a BWifiPacket.
	 * @param decoder An initialised container that represents the send/receive transmission .
	 * @return The built BWifiPacket, or null if the opcode is not a valid response.
	 */
	public static BWifiPacket create(Decoder decoder) {
		// The first byte is the opcode; the decoder is left at the payload for the per-type
		// decodeRsp.
		int opCodeInt = decoder.uint8();

		OpCode opCode = OpCode.fromCode(opCodeInt);
		if (opCode == null) {
			logger.e("Unrecognized opcode", opCodeInt);
			return null;
		}

		switch (opCode) {
		
		case START_SCAN:
			return BStartWifiScanPacket.decodeRsp(decoder);
		case STOP_SCAN:
			return BStopWifiScanPacket.decodeRsp(decoder);
		case WIFI_NETWORK_DATA:
			return BWifiNetworkDataPacket.decodeRsp(decoder);
		case WIFI_NETWORK_NAME:
			return BWifiNetworkNamePacket.decodeRsp(decoder);
		case WIFI_STATE:
			return BWifiStatusPacket.decodeRsp(decoder);
		case CONNECT:
			return BConnectWifiCodec.decodeRsp(decoder);
		case CONNECT_HIDDEN_RSP:
			return BConnectHiddenWifiCodec.decodeRsp(decoder);
		case FORGET:
			return BForgetWifiPacket.decodeRsp(decoder);
		case ALLOW:
    		return BAllowWifiPacket.decodeReqRsp(decoder);
			
		// These two opcodes are only ever sent to the device, so receiving one is a protocol error
		// and yields null.
		case CONNECT_HIDDEN:
		case CONNECT_HIDDEN_LAST:
			logger.e("create unexpected opcode received", opCode);
			return null;
			
		case UNKNOWN_OP_CODE:
			logger.e("create UNKNOWN_OP_CODE received");
			return null;

        // Unreachable while every constant has a case; a new constant without a case fails here
        // loudly.
        default:
			throw new AssertionError(opCode.name());
		}
	}

}
