/*
 * Encodes and decodes the pair/forget exchange for one sensor, which is identified by a 16-bit id
 * and a pair flag. Requests and responses share the PAIR_FORGET op code. The encoders write that
 * code as the first byte, while the decoders expect the caller to have consumed it already, as
 * BSensorPacket.create does before it dispatches to decodeRsp. The response adds one result byte,
 * which is mapped to a BoltSensor.BPairResult.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.packets.Packet;

public abstract class BPairSensorPacket extends BSensorPacket {
	
	private static final Logger logger = new Logger("BPairSensorPacket");
	
	protected BPairSensorPacket() {
		super(Packet.Type.BPairSensorPacket);
	}

	/**
	 * Reads the request body in the order encodeReq writes it after the op code: a 16-bit sensor
	 * id, then the pair flag. Any decoder exception is logged and turned into null.
	 */
	public static Req decodeReq(Decoder decoder) {
		try {
			int sensorId = decoder.uint16();
			boolean pair = decoder.bool();
			return new Req(sensorId, pair);
		} catch (Exception e) {
			logger.e("decodeRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}

	public static class Req extends BPairSensorPacket {

		private final int sensorId;

		private final boolean pair;
		
		public Req(int sensorId, boolean pair) {
			this.sensorId = sensorId;
			this.pair = pair;
		}
	
		public int getSensorId() {
			return sensorId;
		}
		
		public boolean isPair() {
			return pair;
		}
		
		@Override
		public String toString() {
			return "BPairSensorPacket.Req [sensorId=" + sensorId + ", pair=" + pair + "]";
		}

	}
	
	public static byte[] encodeReq(int sensorId, boolean pair) {
		Encoder encoder = new Encoder();
		encoder.uint8(OpCode.PAIR_FORGET.getCode());
		// The mask keeps the low 16 bits, so an id of 70000 goes on the wire as 4464.
		encoder.uint16(sensorId & 0xffff);
		encoder.bool(pair);
    	return encoder.toByteArray();
	}
	
	public static Rsp decodeRsp(Decoder decoder) {
		try {
			int sensorId = decoder.uint16();
			boolean pair = decoder.bool();
			// The result byte comes last, after the same two fields the request carries.
			int resultCode = decoder.uint8();
			
			BoltSensor.BPairResult result = BoltSensor.BPairResult.fromCode(resultCode);
	
			// An unknown result code rejects the whole response rather than building an Rsp with a
			// null result.
			if (result == null) {
				logger.e("decodeRsp invalid resultCode", resultCode);
				return null;
			}
			
			return new Rsp(sensorId, pair, result);
		} catch (Exception e) {
			logger.e("decodeRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}

	public static class Rsp extends BPairSensorPacket {
		
		private final int sensorId;
		
		private final boolean pair;
		
	    private final BoltSensor.BPairResult result;
	    
	    @Override
	    public String toString() {
	    	return "BPairSensorPacket.Rsp [sensorId=" + sensorId + ", pair=" + pair + ", result=" + result + "]";
	    }
	    
		public Rsp(int sensorId, boolean pair, BoltSensor.BPairResult result) {
			this.sensorId = sensorId;
			this.pair = pair;
	        this.result = result;
		}
	
		public BoltSensor.BPairResult getResult() {
			return result;
		}
	
		public int getSensorId() {
			return sensorId;
		}

		public boolean isPair() {
			return pair;
		}

	}
	
	public static byte[] encodeRsp(int sensorId, boolean pair, BoltSensor.BPairResult result) {
		Encoder encoder = new Encoder();
        encoder.uint8(OpCode.PAIR_FORGET.getCode());
        encoder.uint16(sensorId & 0xffff);
        encoder.bool(pair);
        // result must be non-null, since its code is read directly.
        encoder.uint8(result.getCode());
        return encoder.toByteArray();
	}
}
