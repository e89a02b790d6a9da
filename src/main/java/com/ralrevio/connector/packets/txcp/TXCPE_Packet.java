package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

/**
 * Event class for TXCP protocol
 * 
 */
public class TXCPE_Packet extends TXCP_Packet {

	private static final String TAG = "TXCPE_Packet";
	private static final Logger L = new Logger(TAG);

	/**
	 * Codes are stored as bytes; 100, 101 and 102 still fit in a signed byte.
	 */
	public enum TXCP_EventCode {
		None(0x00),
		ActivityStarted(0x02),  		// New activity has started
		ActivityEnded(0x03),  			// Activity has ended
		SummariesPart(100),		 		// A part of the complete summaries is available
		ActivityPart(101), 	  			// A part of the activity is available
		DumpPart(102);    				// A part of the developer dump is available

		private static final SparseArray<TXCP_EventCode> CODE_LOOKUP = new SparseArray<>();

		static {
			for (TXCP_EventCode code : values()) {
				CODE_LOOKUP.put(code.getCode(), code);
			}
		}

		private final byte code;

		TXCP_EventCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return this.code;
		}

		/**
		 * Returns null for any byte with no matching constant.
		 */
		public static TXCP_EventCode fromCode(byte code) {
			return CODE_LOOKUP.get(code);
		}
	}

	protected TXCPE_Packet(Type type) {
		super(type);
	}

	/**
	 * Decodes event and constructs TXCPE_Packet, or listed subclass
	 */
	public static TXCPE_Packet create(Decoder decoder) {
		// Consumes the event code, leaving the decoder at the payload for the subclass
		// constructor.
		byte eventCodeByte = (byte) decoder.uint8();

		TXCP_EventCode eventCode = TXCP_EventCode.fromCode(eventCodeByte);
		if (eventCode == null) {
			L.e("create invalid event code", eventCodeByte);
			return null;
		}

		switch (eventCode) {
		case None:
			// None carries no event, so it yields null like an unknown code, but without logging.
			return null;
		case ActivityStarted:
			return new TXCPE_ActivityStartedPacket(decoder);
		case ActivityEnded:
			return new TXCPE_ActivityEndedPacket(decoder);
		case ActivityPart:
			return new TXCPE_ActivityPartPacket(decoder);
		case DumpPart:
			return new TXCPE_DumpPartPacket(decoder);
		case SummariesPart:
			return new TXCPE_SummariesPartPacket(decoder);
			
		default:
			throw new AssertionError("Unexpected event code " + eventCode);
		}
	}

}
