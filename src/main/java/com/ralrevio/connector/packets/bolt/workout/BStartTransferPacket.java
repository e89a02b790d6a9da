/*
 * Encodes and decodes the start-transfer exchange for a workout. A request carries the opcode, a
 * 16-bit workout id, a 32-bit relative time, one extra byte and a format byte. A response carries
 * the same fields with a result code placed before the format. The static decode methods expect
 * the opcode byte to have been consumed already. They build the immutable Req or Rsp holders and
 * return null on any read error or on an unknown result code. Both holders report compression when
 * the format is 3 or above.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.packets.Packet;

/**
 * This class represents a specific Bolt Workout command to start a workout transfer.
 */
public abstract class BStartTransferPacket extends BWorkoutPacket {
	private final static Logger logger = new Logger("BStartTransferPacket");

	private BStartTransferPacket() {
		super(Packet.Type.BStartTransferPacket);
	}

	/**
	 * Reads the request body in the order encodeReq writes it after the opcode. The byte before
	 * the format is read and dropped, so a request built by encodeReq yields format 3 and
	 * isCompressed true.
	 */
	public static Req decodeReq(Decoder decoder) {
		try {
			int workoutId = decoder.uint16();
			long relTimeSec = decoder.uint32();
			decoder.uint8(); // skipped
			int format = decoder.uint8();

			return new Req(workoutId, relTimeSec, format);
		} catch (Exception e) {
			logger.e("decodeReq Exception", e.getMessage());
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The response body mirrors the request but puts the result code before the format. The byte
	 * that the request skips is kept here as the sampling period.
	 */
	public static Rsp decodeRsp(Decoder decoder) {
		try {
			int workoutId = decoder.uint16();
			long relTimeSec = decoder.uint32();
			int samplingPeriod = decoder.uint8();
			int resultCode = decoder.uint8();
			
			BoltWorkout.BStartTransferResult result = BoltWorkout.BStartTransferResult.fromCode(resultCode);
			if (result == null) {
				logger.e("decodeRsp invalid resultCode", resultCode);
				return null;
			}
			
			// Format defaults to 2 when the body ends after the result code, so an 8-byte body
			// decodes as uncompressed. encodeRsp always appends the format byte, writing 3 when
			// version2 is set.
			int format = 2;
			
			if (decoder.remaining() > 0) {
				format = decoder.uint8();
			}

			return new Rsp(workoutId, relTimeSec, samplingPeriod, format, result);
		} catch (Exception e) {
			logger.e("decodeRsp Exception", e.getMessage());
			e.printStackTrace();
		}

		return null;
	}

	public static byte[] encodeReq(int workoutId, long relTimeSec) {
		Encoder encoder = new Encoder();

		encoder.uint8(OpCode.START_TRANSFER.getCode());
		encoder.uint16(workoutId);
		encoder.uint32(relTimeSec);
		encoder.uint8(1);
		encoder.uint8(3);   // Request compressed format
		return encoder.toByteArray();
	}

	/**
	 * Writes the opcode, id, time, the fixed byte 1 that decodeRsp reads as the sampling period,
	 * the result code and the format. The result must be non-null because its code is read.
	 */
	public static byte[] encodeRsp(int workoutId, long relTimeSec, boolean version2, BoltWorkout.BStartTransferResult result) {
		Encoder encoder = new Encoder();

		encoder.uint8(OpCode.START_TRANSFER.getCode());
		encoder.uint16(workoutId);
		encoder.uint32(relTimeSec);
		encoder.uint8(1);
		encoder.uint8(result.getCode());
		encoder.uint8(version2 ? 3 : 2);
		return encoder.toByteArray();
	}

	/**
	 * A request to transfer Bolt Workout information.
	 */
	public static class Req extends BStartTransferPacket {
		private final int workoutId;
		private final long relTimeMs;
		private final int format;


		private Req(int workoutId, long relTimeMs, int format) {
			super();
			this.workoutId = workoutId;
			this.relTimeMs = relTimeMs;
			this.format = format;
		}

		/**
		 * The start time of the records.
		 * @return The start time of the records.
		 */
		public long getRelTimeMs() {
			return relTimeMs;
		}

		/**
		 * The unique identifier of the workout.
		 * @return The unique identifier of the workout.
		 */
		public int getWorkoutId() {
			return workoutId;
		}

		@Override
		public String toString() {
			return "BStartTransferPacket.Req [workoutId=" + workoutId + ", relTimeMs=" + relTimeMs + " format=" + format + "]";
		}

		public boolean isCompressed() {
			return format >= 3;
		}
	}

	/**
	 * A response with Bolt Workout information that has been populated and constructed.<br>
	 * <br>This class will offer access to the reult.
	 */
	public static class Rsp extends BStartTransferPacket {
		private final int workoutId;
		final BoltWorkout.BStartTransferResult result;
		private final int format;
		private final long relTimeMs;
		private final int samplingPeriodSec;

		private Rsp(int workoutId, long relTimeSec, int samplingPeriodSec, int format, BoltWorkout.BStartTransferResult result) {
			super();
			this.workoutId = workoutId;
			this.relTimeMs = relTimeSec;
			this.samplingPeriodSec = samplingPeriodSec;
			this.format = format;
			this.result = result;
		}

		public long getRelTimeMs() {
			return relTimeMs;
		}

		public BoltWorkout.BStartTransferResult getResult() {
			return result;
		}

		public int getSamplingPeriodSec() {
			return samplingPeriodSec;
		}

		public int getWorkoutId() {
			return workoutId;
		}

		public boolean isCompressed() {
			return format >= 3;
		}

		@Override
		public String toString() {
			return "BStartTransferPacket.Rsp [workoutId=" + workoutId + ", relTimeMs=" + relTimeMs + " format=" + format + ", result=" + result + "]";
		}		
	}
}
