/*
 * Encodes and decodes sensor configuration messages made of a config type code, a 16-bit sensor id
 * and an optional value whose wire type depends on the config type. Requests and responses share
 * one layout and one class. A null value means either nothing followed the sensor id or the type
 * has no mapping in the switch. encodeReqRsp and decodeReqRsp must agree per type: uint16 for
 * wheel circumference, float for crank length, string for display name, boolean for
 * auto-calibration and raw bytes for the gear configurations.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.Packet;

public class BSensorCfgPacket extends BCfgPacket {

    private static final Logger L = new Logger("BDeviceCfgPacket");

    private final BoltCfg.BSensorCfg type;

    private final int sensorId;

    /**
     * Its runtime type follows the config type, for example Integer for WHEEL_CIRC_MM or byte[]
     * for the gear configs, so a reader must cast it according to getCfgType.
     */
    private final Object value;

    private BSensorCfgPacket(BoltCfg.BSensorCfg type, int sensorId, Object value) {
        super(Packet.Type.BSensorCfgPacket);

        this.type = type;
        this.sensorId = sensorId;
        this.value = value;
    }

    /**
     * Decodes both request and response, as the rsp has the same layout as the request...
     */
    @SuppressWarnings("fallthrough")
    public static BSensorCfgPacket decodeReqRsp(Decoder decoder) {
        try {
            int cfgTypeCode = decoder.uint8();
            final BoltCfg.BSensorCfg cfgType = BoltCfg.BSensorCfg.fromCode(cfgTypeCode);
            if (cfgType == null) {
                L.e("decodeReqRsp failed to decode CfgType", cfgTypeCode);
                return null;
            }

            // Any byte left after the sensor id means a value is present. A type outside the
            // switch then gets a null value and its bytes stay unread.
            final int sensorId = decoder.uint16();

            if (decoder.remaining() > 0) {
                final Object val;

                switch (cfgType) {
                    case WHEEL_CIRC_MM:
                        val = decoder.uint16();
                        break;
                    case CRANK_LENGTH_M:
                        val = decoder.float4();
                        break;
                    case DISPLAY_NAME:
                        val = decoder.string();
                        break;
                    case WHEEL_CIRC_AUTO_CAL:
                        val = decoder.bool();
                        break;
                    case FRONT_GEAR_CFG:
                    case REAR_GEAR_CFG:
                        // The gear configs consume every remaining byte, so they must be the last
                        // field in the message.
                        val = decoder.bytes(decoder.remaining());
                        break;
                    default:
                        val = null;
                }

                return new BSensorCfgPacket(cfgType, sensorId, val);
            } else {
                return new BSensorCfgPacket(cfgType, sensorId, null);
            }
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encodeReqRsp(BoltCfg.BSensorCfg cfgType, int sensorId, Object obj) {
        try {
            Encoder encoder = new Encoder();

            encoder.uint8(BCfgPacket.OpCode.SENSOR_CFG.getCode());

            encoder.uint8(cfgType.getCode());

            encoder.uint16(sensorId);

            // A null obj writes only the header, which decodeReqRsp reads back with a null value,
            // as it does for a request.
            if (obj != null) {
                switch (cfgType) {
                    case WHEEL_CIRC_MM:
                        encoder.uint16((Integer) obj);
                        break;
                    case CRANK_LENGTH_M:
                        encoder.float4((Float) obj);
                        break;
                    case DISPLAY_NAME:
                        String name = (String) obj;
                        // Longer names are cut, so a 20-character name keeps only its first 13
                        // characters.
                        if (name.length() > 13) {
                            name = name.substring(0, 13);
                        }
                        encoder.string(name);
                        break;
                    case WHEEL_CIRC_AUTO_CAL:
                        encoder.bool((Boolean) obj);
                        break;
                    case FRONT_GEAR_CFG:
                    case REAR_GEAR_CFG:
                        encoder.bytes((byte[]) obj);
                }
            }

            return encoder.toByteArray();
        } catch (Exception e) {
            L.e("encodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public BoltCfg.BSensorCfg getCfgType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BSensorCfgPacket [" + type + " " + value + "]";
    }

    public int getSensorId() {
        return sensorId;
    }
}
