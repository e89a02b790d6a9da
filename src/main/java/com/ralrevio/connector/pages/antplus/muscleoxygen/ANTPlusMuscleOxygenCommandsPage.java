/*
 * Builds and parses the ANT+ muscle oxygen commands page, an eight-byte payload holding page
 * number, command id, a reserved byte, a local time offset and an ANT time stamp. Outgoing pages
 * start from a Data value, which createPayload validates and encodes before the superclass
 * receives the bytes. Incoming pages go the other way, decoding the bytes back into a Data.
 * CommandId translates between wire codes, commands and session state commands.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.ant.ANTTime;

import java.util.concurrent.TimeUnit;

/**
 * ANT+ page 16 - COMMANDS for Muscle Oxygen
 */
public class ANTPlusMuscleOxygenCommandsPage extends ANTPlusMuscleOxygenDataPage {

    private static final Logger L = new Logger("ANTPlusMuscleOxygenCommandsPage");

    /**
     * Supplies the page number that createPayload writes into byte 0, matching what getPageType
     * returns.
     */
    protected static final ANTPlusMuscleOxygenDataPage.Type MY_TYPE = Type.COMMANDS;

    private final Data mData;

    public ANTPlusMuscleOxygenCommandsPage(CommandId commandId) {
        this(new Data(commandId));
    }

    public ANTPlusMuscleOxygenCommandsPage(CommandId commandId, TimeInstant timestamp) {
        // The offset in minutes is taken from the given timestamp's own UTC offset, not from the
        // device clock.
        this(new Data(commandId, timestamp));
    }

    public ANTPlusMuscleOxygenCommandsPage(Data data) {
        // createPayload is static because it must run inside the super call, before any field is
        // set; it throws IllegalArgumentException for null data or an UNKNOWN command, so such
        // pages are never built.
        super(createPayload(data));
        // Stores a separate Data through the copy constructor, which copies the three field
        // references.
        mData = new Data(data);
    }

    public ANTPlusMuscleOxygenCommandsPage(byte[] payload) {
        // The superclass keeps the raw payload; the fields below are read in wire order, so the
        // decoder calls must stay in byte sequence.
        super(payload);
        Decoder decoder = new Decoder(payload);

        /* byte 0 */
        decoder.uint8(); // Page Num

        /* byte 1 commandId */
        int commandId = decoder.uint8();    // (0 - 3)

        /* byte 2 padding */
        decoder.uint8();

        /* byte 3 local time offset */
        int timezoneOffset = decoder.uint8();

        /* bytes 4:7  Time - consistent with UTC time */
        long antTime = decoder.uint32();

        // An unrecognised byte, for example 7, becomes UNKNOWN; the page is still built and only a
        // warning is logged below.
        CommandId commandId1 = CommandId.fromCode(commandId);
        int local_time_offset_mins = ANTTime.toTimezoneOffsetMinutes(timezoneOffset);
        // The 32-bit ANT time is converted to Unix milliseconds before being wrapped as a
        // TimeInstant.
        TimeInstant currentTimestamp = TimeInstant.fromMillisecondsSinceRef(ANTTime.toUnixTime(antTime));

        // The three-argument constructor boxes the offset, so a decoded page always has a non-null
        // offset.
        mData = new Data(commandId1, currentTimestamp, local_time_offset_mins);

        if (commandId1 == CommandId.UNKNOWN) {
            // commandId comes from uint8 and is already 0 to 255, so masking and casting to byte
            // keeps the same hex digits.
            L.w("<construct> Unknown command 0x" + Convert.byteToHexString((byte) (commandId & 0xFF)));
        }
    }

    @Override
    public String toString() {
        return "ANTPlusMuscleOxygenCommandsPage{" +
                "mData=" + mData +
                '}';
    }

    private static byte[] createPayload(Data data) {
        if (data == null) {
            throw new IllegalArgumentException("Null Data");
        }
        if (data.getCommandId() == CommandId.UNKNOWN) {
            throw new IllegalArgumentException("Data with unknown command");
        }

        Encoder encoder = new Encoder();

        // byte 0
        encoder.uint8(MY_TYPE.getPageNumber()); // Page Num

        /* byte 1 command id */
        encoder.uint8(data.getCommandId().getCode()); // (0 - 3)

        /* byte 2 reserved */
        int reserved = 0xFF;
        // Byte 2 is filled with 0xFF; the byte[] constructor skips it without checking.
        encoder.uint8(reserved);

        /* byte 3 local time offset */
        int timezoneOffset = ANTTime.toAntPlusTimezoneOffset(data.getLocalTimeOffsetMins());
        encoder.int8(timezoneOffset);

        /* bytes 4:7  Time - consistent with UTC time */
        long antTime = ANTTime.toAntPlusTime(data.getCurrentTimestamp().asMs());
        // Bytes 4 to 7 carry the timestamp converted by ANTTime.toAntPlusTime, the counterpart of
        // the ANTTime.toUnixTime call used when decoding.
        encoder.uint32(antTime);

        return encoder.toByteArray();
    }

    @Override
    public Type getPageType() {
        return Type.COMMANDS;
    }

    /**
     * Codes 0 to 3 are the values carried in byte 1; UNKNOWN uses 0xFFFF, which one byte can never
     * hold, so it appears only as the fromCode fallback.
     */
    public enum CommandId {
        SET_TIME(0),
        START_SESSION(1),
        STOP_SESSION(2),
        LAP(3),
        UNKNOWN(0xFFFF);

        private static final CommandId[] VALUES = values();

        private final int mCode;

        CommandId(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        public static CommandId fromCode(int code) {
            for (CommandId commandId : VALUES) {
                if (commandId.mCode == code) {
                    return commandId;
                }
            }
            return UNKNOWN;
        }

        /**
         * A null type throws NullPointerException at the switch; an unlisted type is reported
         * through Logger.assert_ and falls back to STOP_SESSION.
         */
        public static CommandId fromSessionStateCommandType(SessionStateControl.SessionStateCommandType type) {
            switch (type) {
                case START:
                    return START_SESSION;
                case STOP:
                    return STOP_SESSION;
                case LAP:
                    return LAP;
                default:
                    Logger.assert_(type.name());
                    return STOP_SESSION;
            }
        }
    }

    /**
     * Holds the values behind a commands page in final fields, with equality defined on all three.
     */
    public static class Data {
        private final CommandId mCommandId;
        private final TimeInstant mCurrentTimestamp;
        private final @Nullable Integer mLocalTimeOffsetMins;

        /**
         * @param commandId the command id
         */
        public Data(@NonNull CommandId commandId) {
            this(commandId, TimeInstant.now());
        }

        /**
         * @param commandId        the command id
         * @param currentTimestamp the current timestamp
         */
        private Data(@NonNull CommandId commandId, TimeInstant currentTimestamp) {
            // Converts the timestamp's UTC offset from seconds to whole minutes, truncating: 19800
            // s gives 330, and 5430 s gives 90.
            this(commandId, currentTimestamp, (int) TimeUnit.SECONDS.toMinutes(currentTimestamp.getOffsetFromUtcSecs()));
        }

        /**
         * @param commandId            the command id
         * @param currentTimestamp     the current timestamp
         * @param localTimeOffsetMins the local time offset
         */
        private Data(@NonNull CommandId commandId, @NonNull TimeInstant currentTimestamp, int localTimeOffsetMins) {
            // @NonNull is not enforced at run time, so nulls are rejected here with
            // IllegalArgumentException.
            if (commandId == null) {
                throw new IllegalArgumentException("Null commandId");
            }

            if (currentTimestamp == null) {
                throw new IllegalArgumentException("Null timestamp");
            }

            mCommandId = commandId;
            mCurrentTimestamp = currentTimestamp;
            mLocalTimeOffsetMins = localTimeOffsetMins;
        }

        /**
         * There are no null checks here: the source's references, including the same TimeInstant,
         * are shared.
         */
        public Data(Data that) {
            mCommandId = that.mCommandId;
            mLocalTimeOffsetMins = that.mLocalTimeOffsetMins;
            mCurrentTimestamp = that.mCurrentTimestamp;
        }

        public CommandId getCommandId() {
            return mCommandId;
        }

        public
        @Nullable
        Integer getLocalTimeOffsetMins() {
            return mLocalTimeOffsetMins;
        }

        public TimeInstant getCurrentTimestamp() {
            return mCurrentTimestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Data data = (Data) o;

            if (mCommandId != data.mCommandId) return false;
            // Offsets compare as Integer values, with two nulls counting as equal.
            if (mLocalTimeOffsetMins != null ? !mLocalTimeOffsetMins.equals(data.mLocalTimeOffsetMins) : data.mLocalTimeOffsetMins != null)
                return false;
            return mCurrentTimestamp.equals(data.mCurrentTimestamp);
        }

        @Override
        public int hashCode() {
            int result = mCommandId.hashCode();
            result = 31 * result + (mLocalTimeOffsetMins != null ? mLocalTimeOffsetMins.hashCode() : 0);
            result = 31 * result + mCurrentTimestamp.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "mCommandId=" + mCommandId +
                    ", mLocalTimeOffsetMins=" + mLocalTimeOffsetMins +
                    ", mCurrentTimestamp=" + mCurrentTimestamp +
                    '}';
        }
    }
}
