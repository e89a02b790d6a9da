/*
 * Defines the phone notification capability. Its methods forward incoming, answered and ended
 * calls and received messages, each tagged with an int id, and a Listener receives a result per
 * notification event. Both enums store their code as a byte and resolve it by a linear scan,
 * returning null when no constant matches.
 */
package com.ralrevio.connector.capabilities.bolt;

import com.ralrevio.connector.capabilities.Capability;

public interface BoltNotif extends Capability {

	public interface Listener {

		/**
		 * notifEvent arrives as a raw int, not a BRemoteNotifEvent. BRemoteNotifEvent.fromCode
		 * returns null for any value other than 0 to 3.
		 */
		void onNotifRsp(int notifEvent, BNotifEventResult result);

	}
	
	public enum BNotifEventResult {

		OK(0x00),
		OUT_OF_SEQUENCE(0x01),
		DECODE_FAILED(0x02),
		PACKET_RCVD(0x03);
		
		public static final BNotifEventResult[] VALUES = values();
		
		public byte getCode() {
			return code;
		}
		
		public boolean ok() {
			return this == OK;
		}

		public static BNotifEventResult fromCode(int code) {
			for (BNotifEventResult result : VALUES) {
				if (result.code == code) {
					return result;
				}
			}
			return null;
		}
		
		private final byte code;
		private BNotifEventResult(int value) {
			this.code = (byte) value;
		}

	}

	public enum BRemoteNotifEvent {
		
		CALL_INCOMING(0x00),	
		CALL_ANSWERED(0x01),	
		CALL_ENDED(0x02),	
		SMS(0x03);
		
		public static final BRemoteNotifEvent[] VALUES = values();
		
		public byte getCode() {
			return code;
		}
		
		public static BRemoteNotifEvent fromCode(int code) {
			for (BRemoteNotifEvent e : VALUES) {
				if (e.code == code) {
					return e;
				}
			}
			return null;
		}
		
		private final byte code;
		private BRemoteNotifEvent(int code) {
			this.code = (byte) code;
		}
	}

	void addListener(Listener listener);

	void removeListener(Listener listener);

	boolean sendCallIncoming(int id, String callerIdName);

	boolean sendCallAnswered(int id);

	boolean sendCallEnded(int id);

	boolean sendMsgReceived(int id, String sender, String text);
}
