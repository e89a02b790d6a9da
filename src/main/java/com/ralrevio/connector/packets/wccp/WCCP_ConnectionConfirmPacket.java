/*
 * Decodes a connection-confirm message from the peer into a connection id and a result; it extends
 * Packet directly rather than WCCP_Packet.
 */
package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class WCCP_ConnectionConfirmPacket extends Packet {


	/**
	 * Any result code without a constant decodes as UNKNOWN.
	 */
	public enum Result {
		

		UNKNOWN(0),
		SUCCESS(1),
		USER_REJECT(2),
		APP_CONNECTED(3);

		private final byte code;

		private Result(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public boolean success() {
			return this == SUCCESS;
		}

		static final private SparseArray<Result> CODE_LOOKUP = new SparseArray<>();
		static {
			for (Result i : Result.values()) {
				CODE_LOOKUP.put(i.getCode(), i);
			}
		}

		public static Result fromCode(int code) {
			Result result = CODE_LOOKUP.get(code);
			if (result != null) {
				return result;
			}
			return UNKNOWN;
		}

	}
	

	private final int connectionId;

	private final Result result; 

	/**
	 * Takes the payload after the opcode byte, as WCCP_Packet.create passes it: byte 0 is the
	 * connection id and byte 1 the result code, both read as unsigned. Example: 0x05 0x02 gives
	 * connection 5 with USER_REJECT.
	 */
	public WCCP_ConnectionConfirmPacket(byte[] payload) {
		super(Type.WCCP_ConnectionConfirmPacket);

		int i = 0;
		connectionId = Decode.uint8(payload[i++]);
		result = Result.fromCode(Decode.uint8(payload[i++]));
	}

	public int getConnectionId() {
		return connectionId;
	}

	public Result getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "WCCP_ConnectionConfirmPacket [connectionId=" + connectionId
				+ ", result=" + result + "]";
	}

}
