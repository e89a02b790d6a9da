/*
 * Handles the start-discovery exchange. The request is the bare START_DISCOVERY op code byte, and
 * the response reports one discovery result code for BTLE and one for ANT. encodeRsp writes the op
 * code and then the BTLE and ANT codes, in that order. decodeRsp is called after create has read
 * the op code, and it reads the two codes back in the same order into a DiscoveryResult.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;

public class BStartDiscoveryPacket extends BSensorPacket {

	private static final Logger logger = new Logger("BStartDiscoveryPacket");
	
	protected BStartDiscoveryPacket() {
		super(Packet.Type.BStartDiscoveryPacket);
	}
	
	public static byte encodeReq() {
		return OpCode.START_DISCOVERY.getCode();
	}
	
	public static Rsp decodeRsp(Decoder decoder) {
		try {
			int btleResultCodeValue = decoder.uint8();
			DiscoveryResult.DiscoveryResultCode btleResultCode = DiscoveryResult.DiscoveryResultCode.fromCode(btleResultCodeValue);
			
			// An unknown code is only logged. Decoding goes on, and the null code is passed into
			// the DiscoveryResult for that network.
			if (btleResultCode == null) {
				logger.e("decodeRsp invalid btleResultCode", btleResultCodeValue);
			}
	
			int antResultCodeValue = decoder.uint8();
			DiscoveryResult.DiscoveryResultCode antResultCode = DiscoveryResult.DiscoveryResultCode.fromCode(antResultCodeValue);
			
			if (antResultCode == null) {
				logger.e("decodeRsp invalid antResultCode", antResultCodeValue);
			}
	
			DiscoveryResult result = new DiscoveryResult(btleResultCode, antResultCode);
			
			return new Rsp(result);
		} catch (Exception e) {
			logger.e("decodeRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}
	
	public static class Rsp extends BStartDiscoveryPacket {
		
		private final DiscoveryResult result;
		
		public Rsp(DiscoveryResult result) {
			this.result = result;
		}

	    public DiscoveryResult getResult() {
			return result;
		}
	    
	    @Override
	    public String toString() {
	    	return "BStartDiscoveryPacket.Rsp [result=" + result + "]";
	    }
	}
	
	public static byte[] encodeRsp(DiscoveryResult result) {
		Encoder encoder = new Encoder();
		encoder.uint8(OpCode.START_DISCOVERY.getCode());
		// getResult is asked for BTLE first and then ANT, and this order must match the reads in
		// decodeRsp.
		encoder.uint8(result.getResult(HardwareConnectorTypes.NetworkType.BTLE).getCode());
		encoder.uint8(result.getResult(HardwareConnectorTypes.NetworkType.ANT).getCode());
    	return encoder.toByteArray();
	}
}
