/*
 * Base class for replies to trainer control commands, plus the one decoder that turns a reply into
 * the matching subclass. decode reads the echoed opcode and a response code, and on success an
 * error byte as well, then switches on the opcode. It hands the decoder, now past the header, to
 * the subclass constructor, which reads its own payload. Each subclass keeps the response code
 * here, so callers can check success before trusting payload fields. Most subclasses also supply a
 * static request encoder whose first byte is the same opcode.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public abstract class CPMCPWR_Packet extends CPMCPW_Packet {
	
	private static final Logger L = new Logger("CPMCPWR_Packet");

	// ##################################################
	// # Packet Decoding Constants
	// ################################################## 
	
	protected static final byte WCPMCP_RESPONSE_TO_OPCODE_OFFSET	= 0;
	/**
	 * Byte positions in a reply: opcode at 0, response code at 1, error byte at 2, parameters from
	 * 3; decode consumes the bytes in this order rather than indexing by these constants.
	 */
	protected static final byte WCPMCP_RESPONSE_CODE_OFFSET			= 1;
	protected static final byte WCPMCP_RESPONSE_ERROR_OFFSET		= 2;
	protected static final byte WCPMCP_RESPONSE_PARAMS_OFFSET		= 3;
	
	// ##################################################
	// # CPMCPWR_RspCode
	// ################################################## 
	
	/**
	 * <pre>
	 * 
	 * The first byte of a response is always the opcode for the control command, and the second byte is a response code indicating success or failure.
	 * 
	 * Response Codes
	 * Code
	 * Name
	 * Description
	 * 0
	 * RESERVED
	 * Reserved
	 * 1
	 * SUCCESS
	 * Request was successful.
	 * 2
	 * OPCODE_NOT_SUPPORTED
	 * Request opcode not supported.
	 * 3
	 * UNSPECIFIED_ERROR
	 * Request opcode supported, but an unspecified error occurred.
	 * 4
	 * AUTHENTICATE_FAILED
	 * Request authentication failed
	 * 5
	 * CALIBRATION_ERROR
	 * Device needs to be calibrated before you can proceed.
	 * 64
	 * TRAINER_ERROR
	 * Trainer-specific error codes.
	 * </pre>
	 */
	protected enum CPMCPWR_RspCode {
		/**
		 * Codes as the device sends them; all fit in seven bits, so the byte stored for each
		 * compares equal to the unsigned value that decode reads.
		 */
		RESERVED(0x00),
		SUCCESS(0x01),
		OPCODE_NOT_SUPPORTED(0x02),
		UNSPECIFIED_ERROR(0x03),
		AUTHENTICATE_FAILED(0x04),
		CALIBRATION_ERROR(0x05),
		TRAINER_ERROR(0x40);
		
		/**
		 * Cached once because values() returns a new array on every call, and fromCode scans it
		 * for each decoded reply.
		 */
		private static final CPMCPWR_RspCode[] VALUES = CPMCPWR_RspCode.values();
		
		private final byte mCode;

		private CPMCPWR_RspCode(int code) {
			this.mCode = (byte) code;
		}
		
		public byte getCode() {
			return mCode;
		}
		
		/**
		 * Only SUCCESS counts; RESERVED and every error code return false.
		 */
		public boolean success() {
			return this == SUCCESS;
		}
		
		/**
		 * Linear scan over the seven constants; a code that matches none is logged and reported as
		 * UNSPECIFIED_ERROR, so this never returns null. Example: 0x40 gives TRAINER_ERROR, 0x07
		 * gives UNSPECIFIED_ERROR.
		 */
		public static CPMCPWR_RspCode fromCode(int code) {
			for (CPMCPWR_RspCode item : VALUES) {
				if (item.getCode() == code) return item;
			}
			L.e("Unrecognized code " + code);
			return UNSPECIFIED_ERROR;
		}
	}
	
	// ##################################################
	// # Members
	// ################################################## 

	private final CPMCPWR_RspCode mResponseCode;
	
	// ##################################################
	// # Constructor
	// ################################################## 

	protected CPMCPWR_Packet(Type type, CPMCPWR_RspCode rspCode) {
		super(type);
		mResponseCode = rspCode;
	}

	// ##################################################
	// # Accessors
	// ################################################## 
	
	public CPMCPWR_RspCode getRspCode() {
		return mResponseCode;
	}
	
	public boolean success() {
		return mResponseCode.success();
	}
	
	// ##################################################
	// # Decoder
	// ################################################## 
	
	public static CPMCPWR_Packet decode(Decoder dec) {
		// The decoder must sit at the start of the reply: the first byte is the opcode being
		// answered, the second the response code.
		CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(dec.uint8());		
		CPMCPWR_RspCode responseCode = CPMCPWR_RspCode.fromCode(dec.uint8());
		// OPCODE_NOT_SUPPORTED yields null, so callers must handle a null result; for SUCCESS one
		// more byte, the error byte, is consumed so subclasses start reading at the parameter
		// offset, while any other code goes straight to the switch after only two bytes.
		if (responseCode == CPMCPWR_RspCode.OPCODE_NOT_SUPPORTED) {
			L.w("decode OPCODE_NOT_SUPPORTED");
			return null;
		} else if (responseCode.success()) {
			// Error byte: low 7 bits are the error code, high bit flags warnings
			final CPMCPWR_RspCode errorCodeNoWarnings;
			final int errorCodeWarnings;
			int error = dec.uint8();
			errorCodeNoWarnings = CPMCPWR_RspCode.fromCode(error & 0x7F);
			errorCodeWarnings = error & 0x80;
		}
		
		// Each case builds the reply type for the echoed opcode; constructors that take the
		// decoder read their payload from its current position, and the others read nothing more.
		switch (opCode) {
		case ASSIGN_DEVICE_INFO:
			return new CPMCPWR_AssignDeviceInfoPacket(responseCode);
		case ENABLE_ANT_RADIO:
			return new CPMCPWR_EnableAntRadioPacket(responseCode);
		case FACTORY_CALIBRATE:
			return new CPMCPWR_FactoryCalibratePacket(responseCode, dec);
		case READ_ACCELEROMETER:
			return new CPMCPWR_ReadAcceleromoterPacket(responseCode, dec);
		case READ_CALIBRATION:
			return new CPMCPWR_ReadCalibrationPacket(responseCode, dec);
		case READ_TEMPERATURE:
			return new CPMCPWR_ReadTemperaturePacket(responseCode, dec);
		case READ_DEVICE_INFO:
			return new CPMCPWR_ReadDeviceInfoPacket(responseCode, dec);
		case READ_DEVICE_CAPABILITIES:
			return new CPMCPWR_ReadDeviceCapabilitiesPacket(responseCode, dec);
		case SET_SLOPE:
			return new CPMCPWR_SetSlopePacket(responseCode);
		case SET_TEMP_SLOPE:
			return new CPMCPWR_SetTempSlopePacket(responseCode);
		case TRAINER_SET_BRAKE_STRENGTH_FACTOR:
			return new CPMCPWR_SetBrakeStrengthFactorPacket(responseCode, dec);
		case TRAINER_READ_MODE:
			return new CPMCPWR_ReadModePacket(responseCode, dec);
		case TRAINER_SET_ERG_MODE:
			return new CPMCPWR_SetModeErgPacket(responseCode, dec);
		case TRAINER_SET_FTP_MODE:
			return new CPMCPWR_SetModeFtpPacket(responseCode, dec);
		case TRAINER_SET_RESISTANCE_MODE:
			return new CPMCPWR_SetModeResPacket(responseCode, dec);
		case TRAINER_SET_SIM_MODE:
			return new CPMCPWR_SetModeSimPacket(responseCode);
		case TRAINER_SET_STANDARD_MODE:
			return new CPMCPWR_SetModeStdPacket(responseCode, dec);
		case TRAINER_INIT_BRAKE_ON_SPINDOWN:
			return new CPMCPWR_InitSpindownBrakeOnPacket(responseCode);
		case TRAINER_INIT_SPINDOWN:
			return new CPMCPWR_InitSpindownPacket(responseCode);
		case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF:
			return new CPMCPWR_SetRollingResistancePacket(responseCode);
		case TRAINER_SET_GRADE:
			return new CPMCPWR_SetGradePacket(responseCode);
		case TRAINER_SET_C:
			return new CPMCPWR_SetWindResistancePacket(responseCode);
		case TRAINER_SET_WHEEL_CIRCUMFERENCE:
			return new CPMCPWR_SetWheelCircumferencePacket(responseCode);
		case TRAINER_SET_WIND_SPEED:
			return new CPMCPWR_SetWindSpeedPacket(responseCode);
		case TRAINER_TEST_OP:
			return new CPMCPWR_TestOpPacket(responseCode);
		// An opcode with no case here is logged and yields null, the same result as an unsupported
		// opcode.
		default:
			L.e("create unexpected inner op code", opCode);
			return null;
		}
	}
}
