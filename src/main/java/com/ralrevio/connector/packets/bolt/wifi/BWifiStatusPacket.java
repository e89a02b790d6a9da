package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.intents.WifiIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * WiFi status packet.
 * <br>This class represents the current status and various state and status fields.
 */
public abstract class BWifiStatusPacket extends BWifiPacket {

    private final static Logger logger = new Logger("BWifiStatusPacket");

	/**
	 * Bit flags in the first payload byte; 1 and 2 may be set together, giving 3.
	 */
	private static final int FLAG_SCANNING = 1;
	private static final int FLAG_ALLOWED = 2;
	
    
	private BWifiStatusPacket() {
		super(Packet.Type.BWifiStatusPacket);
	}
	
	/**
	 * Builds a BWifiStatusPacket
	 * @param codec An existing Decoder supporting the transmission format.
	 * @return A constructed BWifiStatusPacket.
	 * */
	public static BWifiStatusPacket decodeRsp(Decoder codec) {
		
		try {
			// Payload order is flags, hardware state, connection state, signal level, each one
			// byte; encodeRsp writes the same order.
			int flags = codec.uint8();
			
			int hwStateCode = codec.uint8();
			int connectionStateCode = codec.uint8();
			int signalLevel = codec.uint8();
			
			// Example: flags 3 sets both isScanning and isAllowed; flags 2 sets only isAllowed.
			boolean isScanning = (flags & FLAG_SCANNING) > 0;
			boolean isAllowed = (flags & FLAG_ALLOWED) > 0;
			
			WifiIntentListener.WifiState hwState = WifiIntentListener.WifiState.fromCode(hwStateCode);
			// An unknown state code rejects the whole packet instead of building a Rsp with a null
			// state.
			if (hwState == null) {
				logger.e("decodeRsp invalid hwStateCode", hwStateCode);
				return null;
			}
			
			WifiIntentListener.WifiConnectionState connectionState = WifiIntentListener.WifiConnectionState.fromCode(connectionStateCode);
			if (connectionState == null) {
				logger.e("decodeRsp invalid connStateCode", connectionStateCode);
				return null;
			}
			
			return new Rsp(isAllowed, hwState, connectionState, isScanning,  signalLevel);
		} catch (Exception e) {
			logger.e("decode Exception", e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Gets a byte value representing the command to get a WiFi status packet.
	 * @return The command request to obtain WiFi status information.
	 */
	public static byte encodeReq() {
		// The request is the bare opcode byte with no payload.
		return (byte) OpCode.WIFI_STATE.getCode();
	}
	
	/**
	 * A response containing WIFI status information that has been and populated and constructed.<br>
	 * <br>This class offers a set of data points representing the connnection.
	 */
	public static class Rsp extends BWifiStatusPacket {

		private final boolean isAllowed;
		private final WifiIntentListener.WifiConnectionState connState;
		private final WifiIntentListener.WifiState hwState;
		private final boolean isScanning;
		
		private final int level;
		
		/**
		 * Stores WiFi connection information
		 * @param isAllowed Whether WiFi use is allowed.
		 * @param hwState The hardware state.
		 * @param connState The connection state.
		 * @param isScanning Whether a scan is in progress.
		 * @param level The signal level.
		 */
		public Rsp(boolean isAllowed, WifiIntentListener.WifiState hwState, WifiIntentListener.WifiConnectionState connState, boolean isScanning, int level) {
			super();
			this.isAllowed = isAllowed;
			this.hwState = hwState;
			this.connState = connState;
			this.isScanning = isScanning;
			this.level = level;
		}
		
		/**
		 * Produces opcode, flags, hwState, connState and level, five bytes in all, in the order
		 * decodeRsp reads them.
		 */
		public byte[] encodeRsp() {
			
			int flags = 0;
			
			if (isScanning) {
				flags |= FLAG_SCANNING;
			}
			
			if (isAllowed) {
				flags |= FLAG_ALLOWED;
			}
			
			Encoder codec = new Encoder();
			codec.uint8(OpCode.WIFI_STATE.getCode());
			codec.uint8(flags);
			codec.uint8(hwState.getCode());
			codec.uint8(connState.getCode());
			// Written as one byte, so only 0 to 255 survives a round trip.
			codec.uint8(level);
			return codec.toByteArray();
		}
		
		/**
		 * Collects the state of the current WiFi connection 
		 * @return An enum with the various connection states.
		 */
		public WifiIntentListener.WifiConnectionState getConnectionState() {
			return connState;
		}
		
		/**
		 * Gets the general state of the current WiFi status.
		 * @return An enum with the various hardware states.
		 */
		public WifiIntentListener.WifiState getState() {
			return hwState;
		}
		
		/**
		 * States whether or not there is an active WiFi scan occurring.
		 * @return TRUE if a WiFi scan is in progress.
		 */
		public boolean isScanning() {
			return isScanning;
		}
		
		/**
		 * Obtain the signal level of the current WiFi connection.
		 * @return The WiFi signal.
		 */
		public int signalLevel() {
			return level;
		}

		@Override
		public String toString() {
			return "BWifiStatusPacket.Rsp [isAllowed=" + isAllowed
					+ ", connState=" + connState
					+ ", hwState=" + hwState
					+ ", isScanning=" + isScanning
					+ ", level=" + level + "]";
		}

		/**
		 * States whether or not use of the WiFi capabilities is allowed.
		 * @return TRUE is WiFi is allowed.
		 */
		public boolean isAllowed() {
			return isAllowed;
		}
		
		
	}
}
