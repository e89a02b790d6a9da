package com.ralrevio.connector.pages.antplus.muscleoxygen;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;

import java.util.HashSet;
import java.util.Set;

/**
 * ANT+ page 1 - Muscle Oxygen Data
 */
public class ANTPlusMuscleOxygenMeasurementDataPage extends ANTPlusMuscleOxygenDataPage {

    /**
     * Bit 0 of the capabilities byte is the ANT-FS flag; bits 3:1 hold the measurement interval.
     */
    private static final int CAPABILITY_MASK_ANTFS = 0x01;
    /**
     * 0x7 << 1 is 0x0E, selecting bits 3:1 without shifting them down, so Capability codes are
     * stored in place (2, 4, 6, 8).
     */
    private static final int CAPABILITY_MASK_MEASUREMENT_INTERVAL = (0x7 << 1);

    private static final int PAYLOAD_NUMBER_OF_HEMOGLOBIN_BYTES = 4;
    private static final int PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_NUMBER_OF_BITS = 12;

    private static final int PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_VALID_MIN = 0;
    private static final int PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_VALID_MAX = 4000;
    private static final int PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_AMBIENT_LIGHT_TOO_HIGH = 4094;
    private static final int PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_INVALID = 4095;

    /**
     * A raw value of 1250 gives 12.50 g/dL.
     */
    private static final double PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_SCALE = 0.01;

    private static final int PAYLOAD_HEMOGLOBIN_PERCENT_NUMBER_OF_BITS = 10;

    private static final int PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_VALID_MIN = 0;
    private static final int PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_VALID_MAX = 1000;
    private static final int PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_AMBIENT_LIGHT_TOO_HIGH = 1022;
    private static final int PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_INVALID = 1023;

    /**
     * A raw value of 655 gives 65.5 %.
     */
    private static final double PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_SCALE = 0.1;

    public
    enum Notification {
        UTC_TIME_SET(0),           // This notification is set when a valid time has been set since sensor power-up: e.g., since last deep sleep.
        UTC_TIME_REQUIRED(1),      // This notification is set when there is an unsuccessful attempt to timestamp data without having a valid UTC time.

        UNKNOWN(0xFFFF);

        private static final Notification[] VALUES = values();

        private final int mCode;

        Notification(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        public static Notification fromCode(int code) {
            for (Notification command : VALUES) {
                if (command.mCode == code) {
                    return command;
                }
            }
            return UNKNOWN;
        }
    }

    public
    enum Capability {
        ANTFS(1 << 0),                       // Device supports ANT-FS functionality.
        MEASUREMENT_INTERVAL_4HZ(1 << 1),    // 4 Hz Measurement Interval.
        MEASUREMENT_INTERVAL_2HZ(1 << 2),    // 2 Hz Measurement Interval.
        /**
         * Codes 6 and 8 are whole values of the masked interval bits, not single-bit flags like
         * the two above.
         */
        MEASUREMENT_INTERVAL_1HZ(6),                // 1 Hz Measurement Interval.
        MEASUREMENT_INTERVAL_HALF_HZ(8),            // 0.5 Hz Measurement Interval.

        UNKNOWN(0xFFFF);

        private static final Capability[] VALUES = values();

        private final int mCode;

        Capability(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        public static Capability fromCode(int code) {
            for (Capability command : VALUES) {
                if (command.mCode == code) {
                    return command;
                }
            }
            return UNKNOWN;
        }
    }

    public
    enum ReadingState {
        VALID,                    // The sensor is able to see muscle and obtain a physiological measurement.
        AMBIENT_LIGHT_TOO_HIGH,   // The sensor is interferred with by ambient light and cannot provide a valid measurement.
        INVALID                   // It is unknown what is happening or an error occurred. To be used only if the other conditions are not met.
    }

    private final int mEventCount;
    private final @NonNull Set<Notification> mNotifications;
    private final @NonNull Set<Capability> mCapabilities;

    private final @NonNull ReadingState mTotalHemoglobinConcentrationReadingState;
    private final double mTotalHemoglobinConcentration;                               // g/dL

    private final @NonNull ReadingState mPreviousSaturatedHemoglobinPercentReadingState;
    private final double mPreviousSaturatedHemoglobinPercent;    // %

    private final @NonNull ReadingState mCurrentSaturatedHemoglobinPercentReadingState;
    private final double mCurrentSaturatedHemoglobinPercent;     // %


    public ANTPlusMuscleOxygenMeasurementDataPage(byte[] payload) {
        super(payload);
        Decoder decoder = new Decoder(payload);

        /* byte 0 */
        decoder.uint8(); // Page Num

        /* byte 1 */
        mEventCount = decoder.uint8();    // (0 - 255)

        /* byte 2 */
        int notificationsBits = decoder.uint8();
        mNotifications = toNotificationSet(notificationsBits);

        /* byte 3 */
        int capabilitiesBits = decoder.uint8();
        mCapabilities = toCapabilitySet(capabilitiesBits);

        /* bytes 4:7 */
        // a. bits 11:0 contain the Total Hemoglobin Concentration
        // b. bits 21:12 contain Saturated Hemoglobin Percent (the previous number)
        // c. bits 31:22 contain Saturated Hemoglobin Percent (the current number)
        byte[] hemoglobin_bytes = decoder.bytes(PAYLOAD_NUMBER_OF_HEMOGLOBIN_BYTES);

        // The three fields are packed across bytes 4-7 at bit offsets 0, 12 and 22 with widths 12,
        // 10 and 10, filling all 32 bits.
        int totalHemoglobinConcentrationRaw         = (int) Decode.unsignedBits(hemoglobin_bytes, 0, PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_NUMBER_OF_BITS);
        int previousSaturatedHemoglobinPercentRaw   = (int) Decode.unsignedBits(hemoglobin_bytes, 12, PAYLOAD_HEMOGLOBIN_PERCENT_NUMBER_OF_BITS);
        int currentSaturatedHemoglobinPercentRaw    = (int) Decode.unsignedBits(hemoglobin_bytes, 22, PAYLOAD_HEMOGLOBIN_PERCENT_NUMBER_OF_BITS);

        mTotalHemoglobinConcentrationReadingState = toTotalHemoglobinConcentrationReadingState(totalHemoglobinConcentrationRaw);
        // The scaled value is computed even for the sentinel codes, so callers must check the
        // reading state first; 4095 would give 40.95.
        mTotalHemoglobinConcentration = totalHemoglobinConcentrationRaw * PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_SCALE;

        mPreviousSaturatedHemoglobinPercentReadingState = toSaturatedHemoglobinPercentReadingState(previousSaturatedHemoglobinPercentRaw);
        mPreviousSaturatedHemoglobinPercent = previousSaturatedHemoglobinPercentRaw * PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_SCALE;

        mCurrentSaturatedHemoglobinPercentReadingState = toSaturatedHemoglobinPercentReadingState(currentSaturatedHemoglobinPercentRaw);
        mCurrentSaturatedHemoglobinPercent = currentSaturatedHemoglobinPercentRaw * PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_SCALE;
    }

    private static @NonNull Set<Notification> toNotificationSet(int bitField) {
        Set<Notification> notifications = new HashSet<>();

        // The loop tests bits 0 through 8; bits without a named notification map to UNKNOWN, so
        // several unknown bits collapse into one UNKNOWN entry.
        for (int i = 0; i <= 8; i++) {
            // The mask result is compared with > 0, which works because bitField comes from a
            // single unsigned byte.
            boolean isSet = ((1 << i) & bitField) > 0;
            if (isSet) {
                Notification notification = Notification.fromCode(i);
                notifications.add(notification);
            }
        }

        return notifications;
    }

    /**
     * An empty set means no capability bits were set; an unlisted interval pattern such as 10
     * yields UNKNOWN.
     */
    private static @NonNull Set<Capability> toCapabilitySet(int bitField) {
        Set<Capability> capabilities = new HashSet<>();

        {
            int antfsBits = bitField & CAPABILITY_MASK_ANTFS;
            if (antfsBits > 0) {
                Capability capability = Capability.fromCode(antfsBits);
                capabilities.add(capability);
            }
        }

        {
            int measurementIntervalBits = bitField & CAPABILITY_MASK_MEASUREMENT_INTERVAL;
            if (measurementIntervalBits > 0) {
                Capability capability = Capability.fromCode(measurementIntervalBits);
                capabilities.add(capability);
            }
        }

        return capabilities;
    }

    private static @NonNull ReadingState toTotalHemoglobinConcentrationReadingState(int concentration) {
        // The sentinels are tested before the range check; values 4001-4093 fall through to
        // INVALID.
        if (concentration == PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_AMBIENT_LIGHT_TOO_HIGH) {
            return ReadingState.AMBIENT_LIGHT_TOO_HIGH;
        } else if (concentration == PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_INVALID) {
            return ReadingState.INVALID;
        } else if (MessageUtils.inRange(concentration, PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_VALID_MIN, PAYLOAD_TOTAL_HEMOGLOBIN_CONCENTRATION_VALID_MAX)) {
            return ReadingState.VALID;
        } else {
            return ReadingState.INVALID;
        }
    }

    private static @NonNull ReadingState toSaturatedHemoglobinPercentReadingState(int percent) {
        // Same order as for concentration; raw values 1001-1021 also end as INVALID.
        if (percent == PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_AMBIENT_LIGHT_TOO_HIGH) {
            return ReadingState.AMBIENT_LIGHT_TOO_HIGH;
        } else if (percent == PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_INVALID) {
            return ReadingState.INVALID;
        } else if (MessageUtils.inRange(percent, PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_VALID_MIN, PAYLOAD_SATURATED_HEMOGLOBIN_PERCENT_VALID_MAX)) {
            return ReadingState.VALID;
        } else {
            return ReadingState.INVALID;
        }
    }

    /**
     * @return (0 - 255)
     */
    public int getEventCount() {
        return mEventCount;
    }

    public @NonNull Set<Notification> getNotifications() {
        return mNotifications;
    }

    public @NonNull Set<Capability> getCapabilities() {
        return mCapabilities;
    }

    public @NonNull ReadingState getTotalHemoglobinConcentrationReadingState() {
        return mTotalHemoglobinConcentrationReadingState;
    }

    public @NonNull ReadingState getPreviousSaturatedHemoglobinPercentReadingState() {
        return mPreviousSaturatedHemoglobinPercentReadingState;
    }

    public @NonNull ReadingState getCurrentSaturatedHemoglobinPercentReadingState() {
        return mCurrentSaturatedHemoglobinPercentReadingState;
    }

    /**
     * Expect this value to be >= 0.0 for valid readings
     *
     * @return concentration of hemoglobin in the muscle (g/dL)
     */
    public double getTotalHemoglobinConcentration() {
        return mTotalHemoglobinConcentration;
    }

    /**
     * Expect this value to be >= 0.0 for valid readings
     *
     * @return Indicates the most recent percentage of hemoglobin molecules which are saturated with oxygen (%).
     *         The value is calculated by the sensor from the previous measurement cycle.
     */
    public double getPreviousSaturatedHemoglobinPercent() {
        return mPreviousSaturatedHemoglobinPercent;
    }

    /**
     * Expect this value to be >= 0.0 for valid readings
     *
     * @return Indicates the most recent percentage of hemoglobin molecules which are saturated with oxygen (%).
     *         The value is calculated by the sensor from the current measurement cycle.
     */
    public double getCurrentSaturatedHemoglobinPercent() {
        return mCurrentSaturatedHemoglobinPercent;
    }

    @Override
    public String toString() {
        return "ANTPlusMuscleOxygenMuscleOxygenDataPage{" +
                "mEventCount=" + mEventCount +
                ", mNotifications=" + mNotifications +
                ", mCapabilities=" + mCapabilities +
                ", mTotalHemoglobinConcentrationReadingState=" + mTotalHemoglobinConcentrationReadingState +
                ", mTotalHemoglobinConcentration=" + mTotalHemoglobinConcentration +
                ", mPreviousSaturatedHemoglobinPercentReadingState=" + mPreviousSaturatedHemoglobinPercentReadingState +
                ", mPreviousSaturatedHemoglobinPercent=" + mPreviousSaturatedHemoglobinPercent +
                ", mCurrentSaturatedHemoglobinPercentReadingState=" + mCurrentSaturatedHemoglobinPercentReadingState +
                ", mCurrentSaturatedHemoglobinPercent=" + mCurrentSaturatedHemoglobinPercent +
                '}';
    }

    @Override
    public Type getPageType() {
        return Type.MUSCLE_OXYGEN_DATA;
    }

}
