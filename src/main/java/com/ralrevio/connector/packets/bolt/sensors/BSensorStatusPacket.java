/*
 * Transfers the status of one sensor as a blob that can be split over several packets. encodeRsp
 * packs the fields into one payload and hands it to BlobUtils together with both status op codes.
 * On the receiving side, BSensorPacket.create wraps each incoming piece as an RspPart, and
 * decodeRsp reads a blob's payload back into an Rsp. Rsp is the decoded value and implements
 * BoltSensor.BSensorStatus instead of being a packet itself.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

public class BSensorStatusPacket extends BSensorPacket {
	
	private static final Logger logger = new Logger("BSensorStatusPacket");
	
	protected BSensorStatusPacket() {
		super(Packet.Type.BSensorStatusPacket);
	}

	/**
	 * The request is just the SENSOR_STATUS op code, wrapped in an array.
	 */
	public static byte[] encodeReq() {
		Encoder encoder = new Encoder();
		encoder.uint8(OpCode.SENSOR_STATUS.getCode());
		return encoder.toByteArray();
	}
	
	/**
	 * Writes the payload in the same order decodeRsp reads it: flags, 16-bit sensor id, network
	 * type, product type, connection params id, display name, connection state, RSSI, hardware
	 * version, firmware version. No op code is written into the payload itself; both status codes
	 * are passed to BlobUtils instead.
	 */
	public static Array<byte[]> encodeRsp(int blobId, BoltSensor.BSensorStatus status) {
		
		Encoder encoder = new Encoder();
		int flags = 0x00;
		// Bit 0x01 is available and 0x02 is paired, so a sensor that is both gives 0x03.
		flags |= status.isAvailable() ? 0x01 : 0x00;
		flags |= status.isPaired() ? 0x02 : 0x00;
		// The network type is always written as BTLE, and the decoder skips this byte.
		int networkTypeCode = HardwareConnectorTypes.NetworkType.BTLE.getCode();
		encoder.uint8(flags);
		encoder.uint16(status.getSensorId() & 0xffff);
		encoder.uint8(networkTypeCode);
		encoder.uint8(status.getProductType().getCode());
		encoder.string(status.getConnectionParamsId());
		encoder.string(status.getDisplayName());
		encoder.uint8(status.getConnectionState().getCode());
		// The RSSI is sent as its magnitude in one unsigned byte, so -65 is sent as 65 and decodes
		// as 65.
		encoder.uint8(Math.abs(status.getRssi()));
		encoder.string(status.getHardwareVersion());
		encoder.string(status.getFirmwareVersion());
		
		byte sensorStatusOpCode = OpCode.SENSOR_STATUS.getCode();
		byte sensorStatusLastOpCode = OpCode.SENSOR_STATUS_LAST.getCode();
		
		return BlobUtils.encodeBlobToPackets(encoder.toByteArray(), blobId, 0, sensorStatusOpCode, sensorStatusLastOpCode);
	}
	
	public static Rsp decodeRsp(IBlob blob) {

    	Decoder decoder = new Decoder(blob.getData());
    	
    	try {
    		int flags = decoder.uint8();
    		int sensorId = decoder.uint16();
    		
    		decoder.uint8(); // network type, not used
    		
    		int productTypeCode = decoder.uint8();
    		String connectionParamsId = decoder.string();
    		String name = decoder.string();
    		int stateCode = decoder.uint8();
    		int rssi = decoder.uint8();
    		String hardwareVersion;
			String firmwareVersion;
			
    		// The two version strings are optional. If the payload ends after the RSSI byte, both
    		// become empty strings instead of failing.
    		if (decoder.remaining() > 0) {
    			hardwareVersion = decoder.string();
    			firmwareVersion = decoder.string();
    		} else {
    		    hardwareVersion = "";
    			firmwareVersion = "";
    		}
    		
    		boolean available = (flags & 0x01) > 0;
    		boolean paired 	  = (flags & 0x02) > 0;
    		
    		ProductType productType = ProductType.fromCode(productTypeCode);
    		
    		// An unknown product type or connection state code makes the whole status null rather
    		// than partly filled.
    		if (productType == null) {
    			logger.e("decodeRsp invalid productTypeCode", productTypeCode);
    			return null;
    		}
    		
    		HardwareConnectorEnums.SensorConnectionState state = HardwareConnectorEnums.SensorConnectionState.fromCode(stateCode);
    		
    		if (state == null) {
    			logger.e("decodeRsp invalid stateCode", stateCode);
    			return null;
    		}
    		
        	return new Rsp(sensorId, connectionParamsId, name, productType, state, paired, available,
        			rssi, hardwareVersion, firmwareVersion);
    	} catch (Exception e) {
    		// Any decoder failure, such as a truncated payload, is logged and reported as null.
    		logger.e("decodeRsp Exception", e.getMessage());
    		e.printStackTrace();
    		return null;
    	}
	}
    
    /**
     * Wraps one raw blob piece. create has already read the op code byte and passes isLast as true
     * only for SENSOR_STATUS_LAST.
     */
    public static RspPart decodeRspPart(Decoder decoder, boolean isLast) {
    	IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, isLast);

    	if (blobPacket == null) {
    		logger.e("decodeRspPart decodePacketFromRaw FAILED");
    		return null;
    	}
    	
    	return new RspPart(blobPacket);
    }
    
    /**
     * A packet view of one blob piece that forwards every IBlobPacket call to the wrapped packet,
     * so the piece can travel the packet path while keeping its blob id, sequence and last flag.
     */
    public static class RspPart extends BSensorStatusPacket implements IBlobPacket {

		final IBlobPacket blobPacket;
		
		public RspPart(IBlobPacket blobPacket) {
			this.blobPacket = blobPacket;
		}

		@Override
		public byte[] getData() {
			return blobPacket.getData();
		}

		@Override
		public Integer getBlobId() {
			return blobPacket.getBlobId();
		}

		@Override
		public int getSequence() {
			return blobPacket.getSequence();
		}

		@Override
		public boolean isLast() {
			return blobPacket.isLast();
		}

	}

    /**
     * Immutable decoded status. Because it implements BoltSensor.BSensorStatus, an instance can
     * also be passed back to encodeRsp.
     */
    public static class Rsp implements BoltSensor.BSensorStatus {
    	
    	private final int sensorId;
		private final String connectionParamsId;
		private final String name;
		private final ProductType productType;
		private final HardwareConnectorEnums.SensorConnectionState state;
		private final boolean paired;
		private final boolean avail;
		private final int rssi; // Protocol is always unsigned
		private final String hardwareVersion;
		private final String firmwareVersion;

		public Rsp(int sensorId, String connectionParamsId, String name, ProductType productType,
				HardwareConnectorEnums.SensorConnectionState state, boolean paired, boolean avail, int rssi, 
				String hardwareVersion, String firmwareVersion) {
			this.sensorId = sensorId;
			this.connectionParamsId = connectionParamsId;
			this.name = name;
			this.productType = productType;
			this.state = state;
			this.paired = paired;
			this.avail = avail;
			this.rssi = rssi; 
			this.hardwareVersion = hardwareVersion;
			this.firmwareVersion = firmwareVersion;
		}
		
		@Override
		public int getSensorId() {
			return sensorId;
		}
		
		@Override
		public ProductType getProductType() {
			return productType;
		}

		@Override
		public String getConnectionParamsId() {
			return connectionParamsId;
		}

		@Override
		public int getRssi() {
			return rssi;
		}
		
		@Override
		public boolean isAvailable() {
			return avail;
		}
		
		@Override
		public boolean isPaired() {
			return paired;
		}
		
		@Override
		public String getHardwareVersion() {
			return hardwareVersion;
		}
		
		@Override
		public String getFirmwareVersion() {
			return firmwareVersion;
		}
		
		@Override
		public String getDisplayName() {
			return name;
		}
		
		@Override
		public String toString() {
			return "BSensorStatusPacket.Rsp [sensorId=" + sensorId + " cpId=" + connectionParamsId + 
					" pt=" + productType + " name=" + name + " rssi=" + rssi + " state=" + state + 
					" paired=" + paired + " avail=" + avail + " fw=" + firmwareVersion + 
					" hw=" + hardwareVersion + "]";
		}

		@Override
		public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
			return state;
		}
		
	}
}
