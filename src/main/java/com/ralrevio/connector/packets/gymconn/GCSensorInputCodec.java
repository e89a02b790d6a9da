package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Encoder;

public abstract class GCSensorInputCodec {
	
	/**
	 * Flag bits tell the receiver which uint16 values follow and in which order.
	 */
	private final static byte WFE_SENSOR_FLAG_HEARTRATE = 0x02;
	private final static byte WFE_SENSOR_FLAG_CADENCE = 0x04;

	/**
	 * <p>Sends the cadence value to the Connector</p>
	 * 
	 * <p>Encodes the {@link #WFE_SENSOR_FLAG_CADENCE} flag followed by the cadence as uint16.</p>
	 * 
	 * @param cadenceRpmx10 cadence value
	 * @return byte array of the encoded Send Cadence Command
	 */
	public static byte[] encodeSendCadenceReq(int cadenceRpmx10) {
		final Encoder enc = new Encoder();
		enc.uint8(WFE_SENSOR_FLAG_CADENCE);
		// Value in tenths of rpm, so 905 sends 90.5 rpm; only the low 16 bits fit.
		enc.uint16(cadenceRpmx10);
		return enc.toByteArray();
	}
	
	/**
	 * <p>Sends the HR and Cadence value to the Connector</p>
	 * 
	 * <p>Encodes the {@link #WFE_SENSOR_FLAG_CADENCE} and {@link #WFE_SENSOR_FLAG_HEARTRATE} 
	 * flags followed by the cadence and then the heartrate, each as uint16.</p>
	 * 
	 * @param cadenceRpmx10
	 * @param heartratex10
	 * @return byte array of the encoded Send HeartrateCadence Req 
	 */
	public static byte[] encodeSendHeartrateCadenceReq(int cadenceRpmx10, int heartratex10) {
		final Encoder enc = new Encoder();
		// Flags sum to 0x06; the cadence must precede the heart rate to match that order.
		enc.uint8(WFE_SENSOR_FLAG_CADENCE + WFE_SENSOR_FLAG_HEARTRATE);
		enc.uint16(cadenceRpmx10);
		enc.uint16(heartratex10);
		return enc.toByteArray();
	}

	/**
	 * <p>Sends the HR value to the Connector</p>
	 * 
	 * <p>Encodes the {@link #WFE_SENSOR_FLAG_HEARTRATE} flag followed by the heartrate as uint16.</p>
	 * 
	 * @param heartratex10
	 * @return byte array of the encoded Send Heartrate Req
	 */
	public static byte[] encodeSendHeartrateReq(int heartratex10) {
		final Encoder enc = new Encoder();
		enc.uint8(WFE_SENSOR_FLAG_HEARTRATE);
		// Value in tenths of a beat per minute, so 1200 sends 120 bpm.
		enc.uint16(heartratex10);
		return enc.toByteArray();
	}

}
