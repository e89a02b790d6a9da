/*
 * Encodes and decodes the stop-transfer exchange. A request is the opcode plus a 16-bit workout
 * id, and a response is that same request followed by a one-byte result code. Decoding expects the
 * opcode to be consumed already and returns null when reading fails or when the result code is not
 * a known BStopTransferResult.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.packets.Packet;

/**
 * This class represents a specific Bolt Workout command to stop a workout transfer.
 */
public abstract class BStopTransferPacket extends BWorkoutPacket {
	private final static Logger logger = new Logger("BStopTransferPacket");

	private BStopTransferPacket() {
		super(Packet.Type.BStopTransferPacket);
	}

	/**
	 * Returns the workout id boxed so that a failed read can be reported as null rather than as a
	 * valid id.
	 */
	public static Integer decodeReq(Decoder decoder) {
		try {
			return decoder.uint16();
		} catch (Exception e) {
			logger.e("decodeReq Exception", e.getMessage());
			e.printStackTrace();
		}

		return null;
	}

	public static Rsp decodeRsp(Decoder decoder) {
		try {
			int workoutId = decoder.uint16();
			int resultCode = decoder.uint8();
			
			BoltWorkout.BStopTransferResult result = BoltWorkout.BStopTransferResult.fromCode(resultCode);
			if (result == null) {
				logger.e("decodeRsp invalid resultCode", resultCode);
				return null;
			}

			return new Rsp(workoutId, result);
		} catch (Exception e) {
			logger.e("decodeRsp Exception", e.getMessage());
			e.printStackTrace();
		}

		return null;
	}

	public static byte[] encodeReq(int workoutId) {
		Encoder encoder = new Encoder();

		encoder.uint8(OpCode.STOP_TRANSFER.getCode());
		encoder.uint16(workoutId);
		return encoder.toByteArray();
	}

	/**
	 * Reuses encodeReq for the leading bytes so the opcode and id layout stays identical. For any
	 * workout id the output is the opcode, the id's two bytes and one result byte, four bytes in
	 * total.
	 */
	public static byte[] encodeRsp(int workoutId, BoltWorkout.BStopTransferResult result) {
		Encoder encoder = new Encoder();

		encoder.bytes(encodeReq(workoutId));
		encoder.uint8(result.getCode());
		return encoder.toByteArray();
	}

	/**
	 * A response to a request ending a Bolt Workout transfer.
	 */
	public static class Rsp extends BStopTransferPacket {
		final int workoutId;
		final BoltWorkout.BStopTransferResult result;

		private Rsp(int workoutId, BoltWorkout.BStopTransferResult result) {
			super();
			this.workoutId = workoutId;
			this.result = result;
		}

		public BoltWorkout.BStopTransferResult getResult() {
			return result;
		}

		public int getWorkoutId() {
			return workoutId;
		}

		@Override
		public String toString() {
			return "BStopTransferPacket.Rsp [workoutId=" + workoutId + ", result=" + result + "]";
		}
	}
}
