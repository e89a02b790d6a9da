/*
 * Handles the stop-discovery exchange, where both the request and the response are just the
 * STOP_DISCOVERY op code with no body.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class BStopDiscoveryPacket extends BSensorPacket {
	
	private static final Logger logger = new Logger("StopDiscoveryPacket");

	protected BStopDiscoveryPacket() {
		super(Packet.Type.BStopDiscoveryPacket);
	}
	
	public static byte encodeReq() {
		return OpCode.STOP_DISCOVERY.getCode();
	}
	
	/**
	 * Reads nothing, because create has already consumed the only byte of the response.
	 */
	public static Rsp decodeRsp(Decoder decoder) {
		try {
			return new Rsp();
		} catch (Exception e) {
			logger.e("decodeReq Exception", e);
			e.printStackTrace();
			return null;
		}
	}
	
	public static class Rsp extends BStopDiscoveryPacket {
	
	    @Override
	    public String toString() {
	    	return "StopDiscoveryPacket.Rsp []";
	    }
	}
	
	/**
	 * A one-byte array that holds only the op code.
	 */
	public static byte[] encodeRsp() {
		return new byte[] { OpCode.STOP_DISCOVERY.getCode() };
	}
	
}
