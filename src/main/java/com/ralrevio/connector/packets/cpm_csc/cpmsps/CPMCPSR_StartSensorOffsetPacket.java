/*
 * Parses the reply to a sensor offset compensation request into a torque offset, a strain reading
 * and a temperature. It accepts two payload forms and decides between them by how many bytes
 * remain. Any value a form does not supply is set to -1.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to StartSensorOffset request.
 */
public class CPMCPSR_StartSensorOffsetPacket extends CPMCPSR_Packet
        implements ManualZeroCalibration.ManualZeroCalibrationResult {

    /**
     * Strain and temperature fields are read only when the reply's company identifier equals this
     * value or the next one.
     */
    private static final int WF_BT_COMPANY_ID_WAHOO = 0x01FC;

    private static final int WF_BT_COMPANY_ID_STAGES = 0x01BA;

    private final int torqueOffset;
    private final int strainTicks;
    private final int temperatureDegC;

    public CPMCPSR_StartSensorOffsetPacket(CPMCPSR_RspCode rspCode, Decoder decoder) {
        super(Type.CPMCPSR_StartSensorOffsetPacket, rspCode);

        // Exactly four remaining bytes selects the form with a count byte, two strain bytes and
        // one temperature byte, and no torque offset.
        if (decoder.remaining() == 4) {
            // This form carries no torque value
            // packet = [responseByte, responseCode, measurementByteCount, measurements..]
            decoder.uint8(); // measurement byte count
            final int wWheelTicks = decoder.uint16(); // (strain gauge raw absolute force)
            this.torqueOffset = -1;
            this.strainTicks = wWheelTicks;
            this.temperatureDegC = decoder.uint8();
        } else {
            // In the other form the offset always comes first; any extension follows as a company
            // identifier, a count byte and, for the two known identifiers, strain then
            // temperature.
            final int sensorOffset_1_32Nm = decoder.uint16();
            this.torqueOffset = sensorOffset_1_32Nm;

            // With no bytes left after the offset, strain and temperature both report -1.
            if (decoder.remaining() > 0) {
                final int manufCompanyId = decoder.uint16();
                decoder.uint8(); // data point byte count

                if ((manufCompanyId == WF_BT_COMPANY_ID_WAHOO) || (manufCompanyId == WF_BT_COMPANY_ID_STAGES)) {
                    final int strainTicksRaw = decoder.uint16();
                    final int tempCelciusRaw = decoder.uint8();
                    this.strainTicks = strainTicksRaw;
                    this.temperatureDegC = tempCelciusRaw;
                } else {
                    // For other company identifiers the remaining extension bytes are left unread.
                    this.strainTicks = -1;
                    this.temperatureDegC = -1;
                }
            } else {
                this.strainTicks = -1;
                this.temperatureDegC = -1;
            }
        }
    }

    @Override
    public int getStrainTicks() {
        return strainTicks;
    }

    @Override
    public int getTemperatureDegC() {
        return temperatureDegC;
    }

    @Override
    public int getTorqueOffset() {
        return torqueOffset;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMCPSR_StartSensorOffsetPacket [");
        sb.append("strainTicks=").append(strainTicks);
        sb.append(", ").append("temperatureDegC=").append(temperatureDegC);
        sb.append(", ").append("getRspCode()=").append(getRspCode());
        sb.append("]");
        return sb.toString();
    }

    /**
     * The request is a single opcode byte with no parameters.
     */
    public static byte[] encodeRequest() {
        final byte[] buffer = new byte[1];
        int index = 0;
        buffer[index++] = CPMCPS_Packet.CPMCPS_OpCode.START_SENSOR_OFFSET_COMPENSATION.getCode();
        return buffer;
    }

}
