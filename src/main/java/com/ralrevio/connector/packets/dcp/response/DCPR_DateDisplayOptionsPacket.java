/*
 * Parses and builds the date display options: date format, time format, first day of the week, and
 * watch face style. The response constructor reads one byte for each option, starting at payload
 * byte 2, and maps each byte to its enum through that enum's code lookup. Any option that is
 * missing or has an unknown code comes out null, and a failed response leaves all of them null.
 * encodeSetRequest writes the four codes straight after the op code, in the same order as the
 * response.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_DateDisplayOptionsPacket extends DCPR_Packet {

    private static final String TAG = "DCPR_DateDisplayOptionsPacket";

    private static final Logger L = new Logger("DCPR_DateDisplayOptionsPacket");

    /**
     * Null when the response failed, was too short to hold this byte, or held an unmapped code;
     * the same holds for the next three fields.
     */
    private final DisplayDateFormat dateFormat;

    private final DisplayTimeFormat timeFormat;

    private final DisplayDayOfWeek startDayOfWeek;

    private final DisplayWatchFaceStyle watchfaceStyle;

    public DCPR_DateDisplayOptionsPacket(byte[] value, DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_DateDisplayOptionsPacket, rspCode);

        if (successfull()) {

            // -1 is not a code in any of the enums, so an option left at -1 turns into null in
            // fromCode.
            int dateFormat = -1;

            int timeFormat = -1;

            int startDayOfWeek = -1;

            int watchfaceStyle = -1;

            // a short payload leaves the remaining options unset
            try {
                dateFormat = Decode.uint8(value[2]);
                timeFormat = Decode.uint8(value[3]);
                startDayOfWeek = Decode.uint8(value[4]);
                watchfaceStyle = Decode.uint8(value[5]);
            } catch (ArrayIndexOutOfBoundsException e) {
                L.e(e.getMessage());
            }

            // A payload of 4 bytes sets dateFormat and timeFormat, leaves startDayOfWeek and
            // watchfaceStyle at -1, and so stores null for those two.
            this.dateFormat = DisplayDateFormat.fromCode(dateFormat);
            this.timeFormat = DisplayTimeFormat.fromCode(timeFormat);
            this.startDayOfWeek = DisplayDayOfWeek.fromCode(startDayOfWeek);
            this.watchfaceStyle = DisplayWatchFaceStyle.fromCode(watchfaceStyle);

        } else {
            dateFormat = null;
            timeFormat = null;
            startDayOfWeek = null;
            watchfaceStyle = null;
        }
    }

    public DisplayDateFormat getDateFormat() {
        return dateFormat;
    }

    public DisplayDayOfWeek getStartDayOfWeek() {
        return startDayOfWeek;
    }

    public DisplayTimeFormat getTimeFormat() {
        return timeFormat;
    }

    public DisplayWatchFaceStyle getWatchfaceStyle() {
        return watchfaceStyle;
    }

    @Override
    public String toString() {
        return "DCPR_DateDisplayOptionsPacket [dateFormat=" + dateFormat + ", startDayOfWeek=" + startDayOfWeek + ", timeFormat=" + timeFormat
                + ", watchfaceStyle=" + watchfaceStyle + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeGetRequest() {
        return new byte[] { DCP_Packet.DCP_OpCode.GET_DATE_DISPLAY_OPTIONS.getCode() };
    }

    /**
     * Every argument must be non-null, because getCode is called on each one.
     */
    public static byte[] encodeSetRequest(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat, DisplayDayOfWeek startDayOfWeek,
            DisplayWatchFaceStyle watchfaceStyle) {
        // The request is 5 bytes: the op code, then one code byte for each option in this order.
        return new byte[] { DCP_Packet.DCP_OpCode.SET_DATE_DISPLAY_OPTIONS.getCode(), dateFormat.getCode(), timeFormat.getCode(), startDayOfWeek.getCode(),
                watchfaceStyle.getCode() };
    }

    /**
     * Constants are looked up by wire code, not by position, so their declaration order has no
     * effect on decoding.
     */
    public static enum DisplayDateFormat {
        DD_MM_YYYY(0x02), //
        DD_MM_YYYY_2(0x03), //
        MM_DD_YYYY(0x01), //
        YYYY_MM_DD(0x00);

        /**
         * Filled once when the enum loads, with one entry for each constant.
         */
        private final static SparseArray<DisplayDateFormat> CODE_LOOKUP = new SparseArray<DisplayDateFormat>();

        static {
            for (DisplayDateFormat displayDateFormat : values()) {
                CODE_LOOKUP.put(displayDateFormat.getCode(), displayDateFormat);
            }
        }

        private final byte code;

        private DisplayDateFormat(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Returns null for any code without a constant, including -1.
         */
        public static DisplayDateFormat fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    public static enum DisplayTimeFormat {
        TWELVE_HOUR(0x00), //
        TWENTY_FOUR_HOUR(0x01);

        /**
         * Filled once when the enum loads, with its two codes, 0x00 and 0x01.
         */
        private final static SparseArray<DisplayTimeFormat> CODE_LOOKUP = new SparseArray<DisplayTimeFormat>();

        static {
            for (DisplayTimeFormat displayTimeFormat : values()) {
                CODE_LOOKUP.put(displayTimeFormat.getCode(), displayTimeFormat);
            }
        }

        private final byte code;

        private DisplayTimeFormat(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Returns null for any code other than 0x00 and 0x01.
         */
        public static DisplayTimeFormat fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    /**
     * Codes run from 0x00 for Sunday to 0x06 for Saturday.
     */
    public static enum DisplayDayOfWeek {
        FRIDAY(0x05), //
        MONDAY(0x01), //
        SATURDAY(0x06), //
        SUNDAY(0x00), //
        THURSDAY(0x04), //
        TUESDAY(0x02), //
        WEDNESDAY(0x03);

        private final static SparseArray<DisplayDayOfWeek> CODE_LOOKUP = new SparseArray<DisplayDayOfWeek>();

        static {
            for (DisplayDayOfWeek displayDayOfWeek : values()) {
                CODE_LOOKUP.put(displayDayOfWeek.getCode(), displayDayOfWeek);
            }
        }

        private final byte code;

        private DisplayDayOfWeek(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Returns null for codes outside 0x00 to 0x06.
         */
        public static DisplayDayOfWeek fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    public static enum DisplayWatchFaceStyle {
        ANALOG(0x01), //
        DIGITAL(0x00), //
        TRADITIONAL(0x02);

        private final static SparseArray<DisplayWatchFaceStyle> CODE_LOOKUP = new SparseArray<DisplayWatchFaceStyle>();

        static {
            for (DisplayWatchFaceStyle displayWatchFaceStyle : values()) {
                CODE_LOOKUP.put(displayWatchFaceStyle.getCode(), displayWatchFaceStyle);
            }
        }

        private final byte code;

        private DisplayWatchFaceStyle(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Returns null for any code other than 0x00, 0x01 and 0x02.
         */
        public static DisplayWatchFaceStyle fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
}
