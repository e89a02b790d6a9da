/*
 * Decodes the reply to a read-calibration command into the raw strain slope, its scaled value, a
 * temperature slope and a legacy potentiometer byte, exposed through the trainer calibration
 * interface; encodeRequest builds the opcode plus a 16-bit argument.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;

public class CPMCPWR_ReadCalibrationPacket extends CPMCPWR_Packet implements BikeTrainer.CalibrationInfo {
	
	/**
	 * Two times ten to the minus six per raw slope unit, matching the scale described on the
	 * constructor.
	 */
	private static final double SLOPE_FACTOR = 0.000002;
	
	private final int slope;
	private final double strainGaugeSlope;
	private final double temperatureSlope;
	private final int dpot;
	
	/**
	 * <pre>
	 * Strain Gauge
	 * 2 bytes
	 * Actual value is SLOPE * (2 * 10^-6)
	 * 
	 * Temperature Slope
	 * 2 bytes
	 * Actual value is SLOPE_TEMP / 1000. Dimensionless.
	 * 
	 * Potentiometer Reserved
	 * 1 byte
	 * Legacy byte for potentiometer setting.
	 * </pre>
	 */
	public CPMCPWR_ReadCalibrationPacket(CPMCPWR_RspCode rspCode, Decoder dec) {
		super(Type.CPMCPWR_ReadCalibrationPacket, rspCode);
		
		// Five payload bytes are read in this order whatever the response code. Example: a raw
		// slope of 50000 gives a strain slope of 0.1, and a raw temperature value of -250 gives
		// -0.25.
		slope = dec.uint16();
		strainGaugeSlope = SLOPE_FACTOR * slope;
		temperatureSlope = dec.sint16() / 1000.0;
		dpot = dec.uint8();
	}
	
	// ##################################################
	// # Accessors
	// ################################################## 

	@Override
	public int getSlope() {
		return slope;
	}

	@Override
	public double getStrainGaugeSlope() {
		return strainGaugeSlope;
	}

	@Override
	public double getTemperatureSlope() {
		return temperatureSlope;
	}
	
	@Override
	public int getDpot() {
		return dpot;
	}
	
	
	// ##################################################
	// # Standard Overrides
	// ################################################## 

	@Override
	public String toString() {
		return "CPMCPWR_ReadCalibrationPacket [slope=" + slope
				+ ", strainGaugeSlope=" + strainGaugeSlope
				+ ", temperatureSlope=" + temperatureSlope + ", dpot=" + dpot
				+ "]";
	}
	
	// ##################################################
	// # Encoders
	// ################################################## 

	public static byte[] encodeRequest(int value) {		
		// Three bytes: the opcode, then the value's low byte and high byte; any bits above 16 are
		// dropped by the casts.
		return new byte[] {
				CPMCPW_OpCode.READ_CALIBRATION.getCode(), 
				(byte)(value), 
				(byte)(value >> 8), 
        };
	}
}
