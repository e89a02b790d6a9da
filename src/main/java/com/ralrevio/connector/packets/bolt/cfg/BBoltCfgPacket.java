/*
 * Carries one device setting as a setting type plus an untyped value, and converts it to and from
 * bytes. decodeReqRsp is reached after BCfgPacket.create has already read the BOLT_CFG opcode, so
 * it starts at the setting's code byte; encodeReqRsp writes that opcode itself, so its output is a
 * complete message. Each setting has exactly one wire form (bool, uint8, uint16, float4, string,
 * raw bytes, a time value or an enum code), and the decode and encode switches must stay in step
 * case by case. A null value stands for a message with no payload in both directions.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BBacklightCfg;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BBoltCfg;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BFirstRunState;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BLedMode;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BLedModeOverride;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BUpgradeState;

/**
 * Instances come only from decodeReqRsp because the constructor is private; outgoing messages go
 * straight from (type, value) to bytes through encodeReqRsp without building a packet.
 */
public class BBoltCfgPacket extends BCfgPacket {

    private static final Logger L = new Logger("BBoltCfgPacket");

    /**
     * Never null in a decoded packet, since decodeReqRsp rejects an unknown setting code before
     * constructing one.
     */
    private final BBoltCfg cfgType;
    /**
     * Its runtime class is whatever the matching encodeReqRsp case casts to, such as Boolean for
     * AUTO_UPLOAD or Integer for ZOOM_MIN_LEVEL, and it is null when the message carried no
     * payload; callers must cast according to getCfgType.
     */
    private final Object value;

    private BBoltCfgPacket(BBoltCfg cfgType, Object value) {
        super(Type.BBoltCfgPacket);
        this.cfgType = cfgType;
        this.value = value;
    }

    /**
     * Reads the setting code, then a value only if bytes remain. The result is null for a code
     * BBoltCfg.fromCode does not map, for a setting with no case below, for a value that decodes
     * to null, or for any exception, which is logged and not rethrown. Example: MUTE's code
     * followed by one bool byte yields a packet of (MUTE, Boolean).
     */
    public static BBoltCfgPacket decodeReqRsp(Decoder decoder) {
        try {
            final int cfgTypeCode = decoder.uint8();

            final BBoltCfg cfg = BBoltCfg.fromCode(cfgTypeCode);
            if (cfg == null) {
                L.e("decodeReqRsp failed to decode CfgType", cfgTypeCode);
                return null;
            }

            // An empty payload is a valid message rather than an error: it yields a packet with a
            // null value, the same shape encodeReqRsp writes when given a null value.
            if (decoder.remaining() > 0) {
                // Stays null for any setting that has no case in the switch, which then falls into
                // the failure branch below.
                Object value = null;
                switch (cfg) {
                    case AUTO_UPLOAD:
                        value = decoder.bool();
                        break;
                    case FIRST_RUN_STATE:
                        // Enum-coded settings store the enum constant, not the raw code; if
                        // fromCode yields null, the value check below rejects the whole packet.
                        value = BFirstRunState.fromCode(decoder.uint8());
                        break;
                    case UPGRADE_STATE:
                        value = BUpgradeState.fromCode(decoder.uint8());
                        break;
                    case ZOOM_MIN_LEVEL:
                        value = decoder.uint8();
                        break;
                    case ROUTE_ID:
                        // Consumes every remaining byte, so this value must be the last field of
                        // the message; PAGE_DEFN works the same way.
                        value = decoder.bytes(decoder.remaining());
                        break;
                    case AUTO_LAP_DIST:
                        value = decoder.uint16();
                        break;
                    case AUTO_LAP_TIME:
                        value = decoder.uint16();
                        break;
                    case BACKLIGHT:
                        value = BBacklightCfg.fromCode(decoder.uint8());
                        break;
                    case BACKLIGHT_DURATION_SEC:
                        value = decoder.uint8();
                        break;
                    case AUTO_SHUTDOWN_DURATION:
                        value = decoder.uint8();
                        break;
                    case BOLT_BATTERY:
                        value = decoder.uint8();
                        break;
                    case BOLTAPP_VERSION:
                        value = decoder.string();
                        break;
                    case TOP_LED_NOTIF:
                        value = decoder.bool();
                        break;
                    case TOP_LED_WORKOUT:
                        value = decoder.bool();
                        break;
                    case TOP_LED_NAV:
                        value = decoder.bool();
                        break;
                    case BUZZ_NOFIF:
                        value = decoder.bool();
                        break;
                    case BUZZ_WORKOUT:
                        value = decoder.bool();
                        break;
                    case BUZZ_NAV:
                        value = decoder.bool();
                        break;
                    case ALERT_PHONE:
                        value = decoder.bool();
                        break;
                    case ALERT_MSG:
                        value = decoder.bool();
                        break;
                    case ALERT_EMAIL:
                        value = decoder.bool();
                        break;
                    case MUTE:
                        value = decoder.bool();
                        break;
                    case WORKOUT_TYPE:
                        value = decoder.uint16();
                        break;
                    case PAGE_DEFN:
                        value = decoder.bytes(decoder.remaining());
                        break;
                    case AUTO_LAP_CFG:
                        value = decoder.uint8();
                        break;
                    case BUZZ_MARIO:
                        value = decoder.bool();
                        break;
                    case DND_INTERVAL:
                        value = decoder.timePeriodSec24();
                        break;
                    case DND_END_TIME:
                    // Both setting codes share the timeInstantSec32 form, and the encoder groups
                    // them identically.
                    case DND_END_TIME_OLD:
                        value = decoder.timeInstantSec32();
                        break;
                    case USER_OUTDOOR_MODE:
                        value = decoder.uint8();
                        break;
                    case AUTO_PAUSE_SPEED:
                        value = decoder.float4();
                        break;
                    case FOLLOW_WITH_HEADING:
                        value = decoder.bool();
                        break;
                    case LED_MODE:
                        value = BLedMode.fromCode(decoder.uint8());
                        break;
                    case LED_MODE_OVERRIDE:
                        value = BLedModeOverride.fromCode(decoder.uint8());
                        break;
                    case SEGMENTS_ENABLED:
                        value = decoder.bool();
                        break;
                    case SEGMENTS_AUTO_PAGE_CHANGE:
                        value = decoder.bool();
                        break;
                    case SEGMENTS_NOTIFICATIONS:
                        value = decoder.bool();
                        break;
                    case SEGMENTS_LEDS:
                        value = decoder.bool();
                        break;
                    case SEGMENTS_MUTED:
                        value = decoder.bool();
                        break;
                    case UPGRADE_DOWNLOAD_PERCENT:
                        value = decoder.uint8();
                        break;
                    case KICKR_MODE_OVERRIDE_ALLOWED:
                        value = decoder.bool();
                        break;
                }

                if (value != null) {
                    return new BBoltCfgPacket(cfg, value);
                } else {
                    L.e("decodeReqRsp failed to decode value");
                    return null;
                }
            } else {
                return new BBoltCfgPacket(cfg, null);
            }
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a full message: opcode byte, setting code byte, then the value in the setting's wire
     * form. The value must be of the class the case casts to; a mismatch throws
     * ClassCastException, which is caught and turns the result into null. Example: (AUTO_LAP_DIST,
     * Integer 500) gives BOLT_CFG's 0x01, AUTO_LAP_DIST's code, then 500 as a uint16.
     */
    public static byte[] encodeReqRsp(BBoltCfg cfgType, Object value) {
        try {
            final Encoder encoder = new Encoder();

            // Written here because the decode side never reads this byte itself: BCfgPacket.create
            // consumes it to choose this class.
            encoder.uint8(OpCode.BOLT_CFG.getCode());
            encoder.uint8(cfgType.getCode());

            // With a null value, or with a setting that has no case, only the two header bytes are
            // written, which decodeReqRsp reads back as a packet with a null value.
            if (value != null) {
                switch (cfgType) {
                    case AUTO_UPLOAD:
                        encoder.bool((Boolean) value);
                        break;
                    case FIRST_RUN_STATE:
                        encoder.uint8(((BFirstRunState) value).getCode());
                        break;
                    case UPGRADE_STATE:
                        encoder.uint8(((BUpgradeState) value).getCode());
                        break;
                    case ZOOM_MIN_LEVEL:
                        encoder.uint8((Integer) value);
                        break;
                    case ROUTE_ID:
                        // Decoding reads raw bytes back with decoder.remaining(), so nothing may
                        // follow them in the message.
                        encoder.bytes((byte[]) value);
                        break;
                    case AUTO_LAP_DIST:
                        encoder.uint16((Integer) value);
                        break;
                    case AUTO_LAP_TIME:
                        encoder.uint16((Integer) value);
                        break;
                    case BACKLIGHT:
                        encoder.uint8(((BBacklightCfg) value).getCode());
                        break;
                    case BACKLIGHT_DURATION_SEC:
                        encoder.uint8((Integer) value);
                        break;
                    case AUTO_SHUTDOWN_DURATION:
                        encoder.uint8((Integer) value);
                        break;
                    case BOLT_BATTERY:
                        encoder.uint8((Integer) value);
                        break;
                    case BOLTAPP_VERSION:
                        encoder.string((String) value);
                        break;
                    case TOP_LED_NOTIF:
                        encoder.bool((Boolean) value);
                        break;
                    case TOP_LED_WORKOUT:
                        encoder.bool((Boolean) value);
                        break;
                    case TOP_LED_NAV:
                        encoder.bool((Boolean) value);
                        break;
                    case BUZZ_NOFIF:
                        encoder.bool((Boolean) value);
                        break;
                    case BUZZ_WORKOUT:
                        encoder.bool((Boolean) value);
                        break;
                    case BUZZ_NAV:
                        encoder.bool((Boolean) value);
                        break;
                    case ALERT_PHONE:
                        encoder.bool((Boolean) value);
                        break;
                    case ALERT_MSG:
                        encoder.bool((Boolean) value);
                        break;
                    case ALERT_EMAIL:
                        encoder.bool((Boolean) value);
                        break;
                    case MUTE:
                        encoder.bool((Boolean) value);
                        break;
                    case WORKOUT_TYPE:
                        encoder.uint16((Integer) value);
                        break;
                    case PAGE_DEFN:
                        encoder.bytes((byte[]) value);
                        break;
                    case AUTO_LAP_CFG:
                        encoder.uint8((Integer) value);
                        break;
                    case BUZZ_MARIO:
                        encoder.bool((Boolean) value);
                        break;
                    case DND_INTERVAL:
                        encoder.timePeriodSec24((TimePeriod) value);
                        break;
                    case DND_END_TIME:
                    // Either code writes the TimeInstant the same way, matching the shared decode
                    // case.
                    case DND_END_TIME_OLD:
                        encoder.timeInstantSec32((TimeInstant) value);
                        break;
                    case USER_OUTDOOR_MODE:
                        encoder.uint8((Integer) value);
                        break;
                    case AUTO_PAUSE_SPEED:
                        encoder.float4((Float) value);
                        break;
                    case FOLLOW_WITH_HEADING:
                        encoder.bool((Boolean) value);
                        break;
                    case LED_MODE:
                        encoder.uint8(((BLedMode) value).getCode());
                        break;
                    case LED_MODE_OVERRIDE:
                        encoder.uint8(((BLedModeOverride) value).getCode());
                        break;
                    case SEGMENTS_ENABLED:
                        encoder.bool((Boolean) value);
                        break;
                    case SEGMENTS_AUTO_PAGE_CHANGE:
                        encoder.bool((Boolean) value);
                        break;
                    case SEGMENTS_NOTIFICATIONS:
                        encoder.bool((Boolean) value);
                        break;
                    case SEGMENTS_LEDS:
                        encoder.bool((Boolean) value);
                        break;
                    case SEGMENTS_MUTED:
                        encoder.bool((Boolean) value);
                        break;
                    case UPGRADE_DOWNLOAD_PERCENT:
                        encoder.uint8((Integer) value);
                        break;
                    case KICKR_MODE_OVERRIDE_ALLOWED:
                        encoder.bool((Boolean) value);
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

    public BBoltCfg getCfgType() {
        return cfgType;
    }

    /**
     * Returns the boxed value as decoded; cast it by getCfgType and expect null for a payload-free
     * message.
     */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BBoltCfgPacket [" + cfgType + " " + value + "]";
    }
}
