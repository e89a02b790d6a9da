package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Response listing the vendor and a bitmask of supported workout program formats.
 */
public class GCUDCPR_RequestSupportedWorkoutPacket extends GCUDCPR_Packet{

	private final FEUserDataControlPoint.FEVendor vendor;
	
	private final byte[] formatBytes;

	protected GCUDCPR_RequestSupportedWorkoutPacket(GCUDCP_RspCode rspCode, Decoder decoder) throws PacketDecodingError {
		super(Type.GCUDCPR_RequestSupportedWorkoutPacket, rspCode);
        int vendorCode = decoder.uint16();
        FEUserDataControlPoint.FEVendor feVendor = FEUserDataControlPoint.FEVendor.fromCode(vendorCode);
        if (feVendor == null) {
            throw new PacketDecodingError("GCUDCPR_RequestSupportedWorkoutPacket invalid FEVendor " + vendorCode);
        }
        this.vendor = feVendor;
        // One mask byte per group of 8 format IDs, in order; groups past the last byte sent have
        // no formats.
        this.formatBytes = decoder.copyRemaining();
	}
	
	/**
	 * Walks 15 groups of 8 format IDs (IDs 0 to 119), reading each group's own mask byte.
	 */
	public List<Integer> getSupportedWorkouts() {
        List<Integer> supportedWorkoutList = new ArrayList<Integer>();
        int imax = 120/8;
        int unionFormatID = 0;

        for (int i = 0; i < imax; i++) {
            byte mask = getFormatByte(i);
            // one entry per set bit of the mask
            for (int a = 0; a < 8; a++) {
                if (((mask >> a) & 0x1) == 1) {
                    supportedWorkoutList.add(unionFormatID + a);
                }
            }
            unionFormatID += 8;
        }
        return supportedWorkoutList;
	}
	/**
	 * A single opcode byte; the request has no parameters.
	 */
	public static byte encodeReq() {
		return (byte) GCUDCP_OpCode.REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS.getCode();
	}
	public FEUserDataControlPoint.FEVendor getVendor() {
		return vendor;
	}
	
	public byte getFormatByte(int group){
		return group < formatBytes.length ? formatBytes[group] : 0;
	}
	

}
