/*
 * Carries one user or phone-side setting, keyed by BCompCfg, with an untyped value, and converts
 * it to and from bytes. decodeReqRsp starts after BCfgPacket.create has consumed the COMP_CFG
 * opcode, while encodeReqRsp writes that opcode first, so its output is a whole message. Most
 * settings use the codec's plain bool, uint8, uint16, float4 or string forms; dates, time zone and
 * locale go through BCfgPacketUtils, with the two date patterns defined here. Both switches must
 * keep the same wire form for each setting, and a null value stands for a message with no payload.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.CalorieHelper;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BCompCfg;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The constructor is private, so packets exist only as decode results; encoding goes straight from
 * (type, value) to bytes.
 */
public class BCompCfgPacket extends BCfgPacket {

    private static final Logger L = new Logger("BCompCfgPacket");

    /**
     * Date-only pattern: SimpleDateFormat renders 7 March 1990 as 19900307.
     */
    private static final String DOB_FMT = "yyyyMMdd";
    /**
     * Date-and-time pattern: 7 March 1990 at 14:05:09 renders as 19900307140509. In the switches
     * below, case TIME_FMT names the enum setting, while new SimpleDateFormat(TIME_FMT, ...) uses
     * this string.
     */
    private static final String TIME_FMT = "yyyyMMddHHmmss";

    private final BCompCfg cfgType;
    /**
     * Its runtime class follows cfgType and matches the cast in the corresponding encodeReqRsp
     * case; it is null when no payload was sent.
     */
    private final Object value;

    private BCompCfgPacket(BCompCfg cfgType, Object value) {
        super(Type.BCompCfgPacket);
        this.cfgType = cfgType;
        this.value = value;
    }

    /**
     * Reads the setting code, then a value only if bytes remain. Returns null when the code is
     * unknown, when the setting has no case, when the value decodes to null, or when anything
     * throws; failures are logged, never rethrown.
     */
    public static BCompCfgPacket decodeReqRsp(Decoder decoder) {
        try {
            final int cfgTypeCode = decoder.uint8();
            final BCompCfg cfgType = BCompCfg.fromCode(cfgTypeCode);
            if (cfgType == null) {
                L.e("decodeReqRsp failed to decode CfgType", cfgTypeCode);
                return null;
            }

            // An empty payload is not an error and yields a null value, which is exactly what
            // encodeReqRsp writes for a null value.
            if (decoder.remaining() > 0) {
                Object value = null;
                switch (cfgType) {
                    case MALE:
                        value = decoder.bool();
                        break;
                    case USER_PROFILE:
                        value = decoder.uint8();
                        break;
                    case DOB:
                        // A fresh formatter on each call means no SimpleDateFormat instance, which
                        // is not thread-safe, is ever shared; Locale.US keeps the digits ASCII
                        // whatever the default locale is. How the instant is laid out on the wire
                        // is decided in BCfgPacketUtils.
                        value = BCfgPacketUtils.decodeTimeInstant(decoder, new SimpleDateFormat(DOB_FMT, Locale.US));
                        break;
                    case WEIGHT_HG:
                        value = decoder.uint16();
                        break;
                    case HEIGHT_CM:
                        value = decoder.uint8();
                        break;
                    case BOLT_TIME_ZONE:
                        // Time zone and locale have their own wire forms in BCfgPacketUtils, so
                        // encodeReqRsp must use the matching encode helpers.
                        value = BCfgPacketUtils.decodeTimezone(decoder);
                        break;
                    case PHONE_BATTERY:
                        value = decoder.uint8();
                        break;
                    case LOCALE:
                        value = BCfgPacketUtils.decodeLocale(decoder);
                        break;
                    case BOLT_TIME:
                        value = BCfgPacketUtils.decodeTimeInstant(decoder, new SimpleDateFormat(TIME_FMT, Locale.US));
                        break;
                    // This label is the enum setting, not the date-pattern string of the same
                    // name.
                    case TIME_FMT:
                        value = decoder.string();
                        break;
                    case HR_MAX:
                        value = decoder.uint8();
                        break;
                    case HR_RESTING:
                        value = decoder.uint8();
                        break;
                    case HR_ZONE_1_CEIL:
                        value = decoder.uint8();
                        break;
                    case HR_ZONE_2_CEIL:
                        value = decoder.uint8();
                        break;
                    case HR_ZONE_3_CEIL:
                        value = decoder.uint8();
                        break;
                    case HR_ZONE_4_CEIL:
                        value = decoder.uint8();
                        break;
                    case HR_BURN_RATE:
                        value = decoder.uint8();
                        break;
                    case HR_BURST_RATE:
                        value = decoder.uint8();
                        break;
                    case LIFESTYLE:
                        // Stores the Lifestyle constant; a null from fromCode makes the value
                        // check below reject the packet.
                        value = CalorieHelper.Lifestyle.fromCode(decoder.uint8());
                        break;
                    case METRIC_SPEED_DISTANCE:
                        value = decoder.bool();
                        break;
                    case METRIC_ELEVATION:
                        value = decoder.bool();
                        break;
                    case METRIC_TEMPERATURE:
                        value = decoder.bool();
                        break;
                    case METRIC_WEIGHT:
                        value = decoder.bool();
                        break;
                    case SPD_ZONE_1_CEIL:
                        value = decoder.float4();
                        break;
                    case SPD_ZONE_2_CEIL:
                        value = decoder.float4();
                        break;
                    case SPD_ZONE_3_CEIL:
                        value = decoder.float4();
                        break;
                    case SPD_ZONE_4_CEIL:
                        value = decoder.float4();
                        break;
                    case POWER_FTP:
                        value = decoder.uint16();
                        break;
                    case PWR_ZONE_COUNT:
                        value = decoder.uint8();
                        break;
                    case PWR_ZONE_1_CEIL:
                        value = decoder.uint16();
                        break;
                    case PWR_ZONE_2_CEIL:
                        value = decoder.uint16();
                        break;
                    case PWR_ZONE_3_CEIL:
                        value = decoder.uint16();
                        break;
                    case PWR_ZONE_4_CEIL:
                        value = decoder.uint16();
                        break;
                    case PWR_ZONE_5_CEIL:
                        value = decoder.uint16();
                        break;
                    case PWR_ZONE_6_CEIL:
                        value = decoder.uint16();
                        break;
                    case PWR_ZONE_7_CEIL:
                        value = decoder.uint16();
                        break;
                }

                if (value != null) {
                    return new BCompCfgPacket(cfgType, value);
                } else {
                    L.e("decodeReqRsp failed to decode value");
                    return null;
                }
            } else {
                return new BCompCfgPacket(cfgType, null);
            }
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the opcode, the setting code, then the value. The value must be the class the case
     * casts to (Integer for uint8 and uint16 settings, Float for float4, TimeInstant for DOB and
     * BOLT_TIME, TimeZone, Locale, Lifestyle); a mismatch throws ClassCastException, which is
     * caught and gives null. Example: (HR_MAX, Integer 190) gives COMP_CFG's 0x00, HR_MAX's code,
     * then 190 as a uint8.
     */
    public static byte[] encodeReqRsp(BCompCfg cfgType, Object value) {
        try {
            final Encoder encoder = new Encoder();

            // The decode side never reads this byte itself; BCfgPacket.create consumes it to pick
            // this class.
            encoder.uint8(OpCode.COMP_CFG.getCode());
            encoder.uint8(cfgType.getCode());

            // With a null value, or with a setting that has no case, only the two header bytes are
            // sent.
            if (value != null) {
                switch (cfgType) {
                    case MALE:
                        encoder.bool((Boolean) value);
                        break;
                    case USER_PROFILE:
                        encoder.uint8((Integer) value);
                        break;
                    case DOB:
                        // Must use the same pattern as the DOB decode case, otherwise the value no
                        // longer round-trips.
                        BCfgPacketUtils.encodeTimeInstant(encoder, (TimeInstant) value, new SimpleDateFormat(DOB_FMT, Locale.US));
                        break;
                    case WEIGHT_HG:
                        encoder.uint16((Integer) value);
                        break;
                    case HEIGHT_CM:
                        encoder.uint8((Integer) value);
                        break;
                    case BOLT_TIME_ZONE:
                        BCfgPacketUtils.encodeTimeZone(encoder, (TimeZone) value);
                        break;
                    case PHONE_BATTERY:
                        encoder.uint8((Integer) value);
                        break;
                    case LOCALE:
                        BCfgPacketUtils.encodeLocale(encoder, (Locale) value);
                        break;
                    case BOLT_TIME:
                        // Uses the longer date-and-time pattern, matching the BOLT_TIME decode
                        // case.
                        BCfgPacketUtils.encodeTimeInstant(encoder, (TimeInstant) value, new SimpleDateFormat(TIME_FMT, Locale.US));
                        break;
                    case TIME_FMT:
                        encoder.string((String) value);
                        break;
                    case HR_MAX:
                        encoder.uint8((Integer) value);
                        break;
                    case HR_RESTING:
                        encoder.uint8((Integer) value);
                        break;
                    case HR_ZONE_1_CEIL:
                        encoder.uint8((Integer) value);
                        break;
                    case HR_ZONE_2_CEIL:
                        encoder.uint8((Integer) value);
                        break;
                    case HR_ZONE_3_CEIL:
                        encoder.uint8((Integer) value);
                        break;
                    case HR_ZONE_4_CEIL:
                        encoder.uint8((Integer) value);
                        break;
                    case HR_BURN_RATE:
                        encoder.uint8((Integer) value);
                        break;
                    case HR_BURST_RATE:
                        encoder.uint8((Integer) value);
                        break;
                    case LIFESTYLE:
                        // Sends the constant's code, the reverse of Lifestyle.fromCode in
                        // decoding.
                        encoder.uint8(((CalorieHelper.Lifestyle) value).getCode());
                        break;
                    case METRIC_SPEED_DISTANCE:
                        encoder.bool((Boolean) value);
                        break;
                    case METRIC_ELEVATION:
                        encoder.bool((Boolean) value);
                        break;
                    case METRIC_TEMPERATURE:
                        encoder.bool((Boolean) value);
                        break;
                    case METRIC_WEIGHT:
                        encoder.bool((Boolean) value);
                        break;
                    case SPD_ZONE_1_CEIL:
                        encoder.float4((Float) value);
                        break;
                    case SPD_ZONE_2_CEIL:
                        encoder.float4((Float) value);
                        break;
                    case SPD_ZONE_3_CEIL:
                        encoder.float4((Float) value);
                        break;
                    case SPD_ZONE_4_CEIL:
                        encoder.float4((Float) value);
                        break;
                    case POWER_FTP:
                        encoder.uint16((Integer) value);
                        break;
                    case PWR_ZONE_COUNT:
                        encoder.uint8((Integer) value);
                        break;
                    case PWR_ZONE_1_CEIL:
                        encoder.uint16((Integer) value);
                        break;
                    case PWR_ZONE_2_CEIL:
                        encoder.uint16((Integer) value);
                        break;
                    case PWR_ZONE_3_CEIL:
                        encoder.uint16((Integer) value);
                        break;
                    case PWR_ZONE_4_CEIL:
                        encoder.uint16((Integer) value);
                        break;
                    case PWR_ZONE_5_CEIL:
                        encoder.uint16((Integer) value);
                        break;
                    case PWR_ZONE_6_CEIL:
                        encoder.uint16((Integer) value);
                        break;
                    case PWR_ZONE_7_CEIL:
                        encoder.uint16((Integer) value);
                        break;
                }
            }
            return encoder.toByteArray();
        } catch (Exception e) {
            L.e("encodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public BCompCfg getCfgType() {
        return cfgType;
    }

    /**
     * Cast it by getCfgType; it is null for a message that carried no payload.
     */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BCompCfgPacket [" + cfgType + " " + value + "]";
    }

}
