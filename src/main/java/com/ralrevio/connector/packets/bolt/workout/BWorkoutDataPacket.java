package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * This class represents a specific Bolt Workout command for workout summary data.<br>
 * <ul>
 * <li>{@link BWorkoutDataPacket.Req}
 * <li>{@link BWorkoutDataPacket.Rsp}
 * </ul>
 */
public class BWorkoutDataPacket extends BWorkoutPacket {
	private final static Logger logger = new Logger("BWorkoutDataPacket");

	public BWorkoutDataPacket() {
		super(Packet.Type.BWorkoutDataPacket);
	}

	/**
	 * Builds a BWorkoutDataPacket object from a Decoder.
	 * @param decoder An initialised Decoder containing data to be decoded.
	 * @return The Request BWorkoutDataPacket.
	 */
	public static Req decodeReq(Decoder decoder) {
		try {
			// Request layout: workout id (2), data type (1), average code (1), lap index (2),
			// interval index (2).
			int workoutId = decoder.uint16();
			
			int stdDataTypeCode = decoder.uint8();
			int stdAvgCode = decoder.uint8();
			
			Integer lapIndex = decoder.uint16();
			// 0xFFFF is the "not set" marker, matching what encodeReq writes for a null index.
			if (lapIndex == 0xFFFF) {
				// lap index not defined
				lapIndex = null;
			}
			
			Integer intervalIndex = decoder.uint16();
			if (intervalIndex == 0xFFFF) {
				// interval index not defined
				intervalIndex = null;
			}
			
			// At most one of lap and interval may be set; neither set means the whole workout.
			if (lapIndex != null && intervalIndex != null) {
				throw new Exception("lap & interval index cannot both be defined");
			}

			return new Req(workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex);
		} catch (Exception e) {
			logger.e("decodeReq Exception", e.getMessage());
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Builds a BWorkoutDataPacket object from a Decoder.
	 * @param decoder An initialised Decoder containing data to be decoded.
	 * @return The Response BWorkoutDataPacket.
	 */
	public static Rsp decodeRsp(Decoder decoder) {
		try {
			// A response begins with the same fields as the request, so the request parser reads
			// the prefix.
			Req req = decodeReq(decoder);
			if (req == null) throw new AssertionError("decodeReq failed");
			
			Double value = null;
			
			// The value is optional; fewer than four remaining bytes gives a null value rather
			// than an error.
			if (decoder.remaining() >= 4) {
				value = (double) decoder.float4();
				
				// Data type 42 may carry an additional 48-bit value that replaces the float
				if (req.getStdDataTypeCode() == 42 && decoder.remaining() == 6) {
					value = Long.valueOf(decoder.uint48()).doubleValue();
				}
			}
			
			return new Rsp(req, value);
		} catch (Exception e) {
			logger.e("decodeRsp Exception", e.getMessage());
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Generates an encoded byte array given parameters.
	 * @param workoutId Workout identifier.
	 * @param stdDataTypeCode A Standard Data Type.
	 * @param stdAvgCode Standard Average Code.
	 * @param lapIndex Lap index, or null.
	 * @param intervalIndex Interval index, or null - do not set if lap already set.
	 * @return The encoded byte array.
	 */
	public static byte[] encodeReq(int workoutId, int stdDataTypeCode, int stdAvgCode, Integer lapIndex, Integer intervalIndex) {
		
		// Checked before encoding so both 0xFFFF markers are never replaced at once.
		if (lapIndex != null && intervalIndex != null) throw new AssertionError("lap & interval index cannot both be defined");
		
		Encoder encoder = new Encoder();

		encoder.uint8(OpCode.WORKOUT_SUMMARY_DATA.getCode());
		encoder.uint16(workoutId);
		encoder.uint8(stdDataTypeCode);
		encoder.uint8(stdAvgCode);
		// A null index is sent as 0xFFFF, so 0xFFFF itself cannot be sent as a real index.
		encoder.uint16(lapIndex != null ? lapIndex : 0xFFFF);
		encoder.uint16(intervalIndex != null ? intervalIndex : 0xFFFF);
		return encoder.toByteArray();
	}
	
	public static byte[] encodeRsp(int workoutId, int stdDataTypeCode, int stdAvgCode, Integer lapIndex, Integer intervalIndex, Double value) {
		Encoder encoder = new Encoder();
		encoder.bytes(encodeReq(workoutId, stdDataTypeCode, stdAvgCode, lapIndex, intervalIndex));
		// A null value sends only the request fields, which decodeRsp reads as a null value.
		if (value != null) {
			encoder.float4(value.floatValue());
			
			// Data type 42 also carries the value as a 48-bit integer
			if (stdDataTypeCode == 42) {
				// The fractional part is dropped here, e.g. 12.7 goes out as 12.
				encoder.uint48(value.longValue());
			}
		}
		
		return encoder.toByteArray();
	}
	
	/**
	 * Defines a request to access Bolt Workout summary data.
	 */
	public static class Req extends BWorkoutDataPacket {

		/**
		 * Identifier for the workout.
		 */
		private final int workoutId;
		/**
		 * Protocol standard data type code for the workout.
		 */
		private final int stdDataTypeCode;
		/**
		 * Protocol standard average code for the workout.
		 */
		private final int stdAvgCode;
		/**
		 * Index of the lap concerning the request.
		 */
		private final Integer lapIndex;
		/**
		 * Index of the interval concerning the request.
		 */
		private final Integer intervalIndex;

		private Req(int workoutId, int stdDataTypeCode, int stdAvgCode, Integer lapIndex, Integer intervalIndex) {
			super();
			
			// Repeats the encode-side check, so every Req has at most one index set.
			if (lapIndex != null && intervalIndex != null) throw new AssertionError("lap & interval index cannot both be defined");
			
			this.workoutId = workoutId;
			this.stdDataTypeCode = stdDataTypeCode;
			this.stdAvgCode = stdAvgCode;
			this.lapIndex = lapIndex;
			this.intervalIndex = intervalIndex;
		}

		/**
		 * The Standard Average Code concerning the data.
		 * @return The Standard Average Code concerning the data. 
		 */
		public int getStdAvgCode() {
			return stdAvgCode;
		}

		/**
		 * The Standard Data Type Code concerning the workout.
		 * @return The Standard Data Type Code.
		 */
		public int getStdDataTypeCode() {
			return stdDataTypeCode;
		}

		/**
		 * Identifier for the workout.
		 * @return The Workout Id.
		 */
		public int getWorkoutId() {
			return workoutId;
		}
		
		public Integer getLapIndex() {
			return lapIndex;
		}

		public Integer getIntervalIndex() {
			return intervalIndex;
		}
		
		public boolean isWorkout() {
			return lapIndex == null && intervalIndex == null;
		}
		
		public boolean isLap() {
			return lapIndex != null && intervalIndex == null;
		}
		
		public boolean isInterval() {
			return lapIndex == null && intervalIndex != null;
		}

		@Override
		public String toString() {
			return "BWorkoutDataPacket.Req [stdAvgCode=" + stdAvgCode + ", stdDataTypeCode=" + stdDataTypeCode + ", workoutId=" + workoutId + ", lapIndex=" + lapIndex + ", intervalIndex="
					+ intervalIndex + "]";
		}
		
	}

	/**
	 * A response with Bolt Workout information that has been population and constructed.<br>
	 * <br>This class will offer access to numerous points of Workout information.
	 */
	public static class Rsp extends BWorkoutDataPacket {

		private final Req req;
		private final Double value;

		private Rsp(Req req, Double value) {
			super();
			
			// Every Rsp getter delegates to req, so a null req is rejected up front.
			if (req == null) throw new AssertionError();
			
			this.req = req;
			this.value = value;
		}

		/**
		 * The Standard Average Code concerning the data.
		 * @return The Standard Average Code concerning the data. 
		 */
		public int getStdAvgCode() {
			return req.getStdAvgCode();
		}

		/**
		 * The Standard Data Type Code concerning the workout.
		 * @return The Standard Data Type Code.
		 */
		public int getStdDataTypeCode() {
			return req.getStdDataTypeCode();
		}

		/**
		 * Identifier for the workout.
		 * @return The Workout Id.
		 */
		public int getWorkoutId() {
			return req.getWorkoutId();
		}
		
		public Integer getLapIndex() {
			return req.getLapIndex();
		}

		public Integer getIntervalIndex() {
			return req.getIntervalIndex();
		}
		
		/**
		 * The decoded value of the Response.
		 * @return The value, or null if none was present.
		 */
		public Double getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "BWorkoutDataPacket.Rsp [req=" + req + ", value=" + value + "]";
		}



	}

}
