/*
 * Decodes the reply to a read-accelerometer command into three signed 16-bit axis readings and
 * exposes them through the trainer accelerometer interface; the request is the bare opcode byte.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;

public class CPMCPWR_ReadAcceleromoterPacket extends CPMCPWR_Packet implements BikeTrainer.AccelerometerInfo {
	
	private final int x_axis;
	private final int y_axis;
	private final int z_axis;
	
	public CPMCPWR_ReadAcceleromoterPacket(CPMCPWR_RspCode rspCode, Decoder dec) {
		super(Type.CPMCPWR_ReadAccelerometerPacket, rspCode);
		
		// Axis bytes are read only on success, in x, y, z order; otherwise nothing is consumed and
		// each axis is set to -1. Because -1 is also a valid signed reading, check getRspCode
		// rather than the values to tell the two cases apart.
		if (rspCode.success()) {	
			x_axis = dec.sint16();
			y_axis = dec.sint16();
			z_axis = dec.sint16();
		} else {
			x_axis = -1;
			y_axis = -1;
			z_axis = -1;
		}
	}
	
	// -----------------------------------------------------
	// AccelerometerInfo Interface
	// ----------------------------------------------------- 

	@Override
	public int getXAxis() {
		return x_axis;
	}

	@Override
	public int getYAxis() {
		return y_axis;
	}

	@Override
	public int getZAxis() {
		return z_axis;
	}
	
	// ##################################################
	// # Standard Overrides
	// ################################################## 

	@Override
	public String toString() {
		return "CPMCPWR_ReadAcceleromoterPacket [x_axis=" + x_axis
				+ ", y_axis=" + y_axis + ", z_axis=" + z_axis
				+ ", getResponseCode()=" + getRspCode() + "]";
	}
	
	// ##################################################
	// # Encoders
	// ################################################## 

	public static byte encodeRequest() {		
		return CPMCPW_OpCode.READ_ACCELEROMETER.getCode();
	}
}
