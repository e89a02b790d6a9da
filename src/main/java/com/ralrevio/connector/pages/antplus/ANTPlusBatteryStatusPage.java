/*
 * Decodes an ANT+ battery status page in the constructor and stores each field as a final value
 * that the getters return. Byte 2 holds the battery count and component identifier unless it
 * equals 0xFF. Bytes 3 to 5 hold a raw operating-time count, and byte 6 holds the fractional
 * voltage. Byte 7 packs the coarse voltage, the status and the time-resolution flag. Voltage and
 * operating time in seconds are worked out on request from these fields, and toString prints only
 * the parts that hold usable values.
 */
package com.ralrevio.connector.pages.antplus;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ANTPlusBatteryStatusPage extends ANTPlusDataPage {
    
    /**
     * Scale factor for the fractional battery voltage divisor
     */
    public static final double FRACTIONAL_VOLTAGE_DIVISOR = 256.0;
    
    private static final int OFFSET_BATTERY_IDENTIFIER               = 2;
    private static final int SIZE_BATTERY_IDENTIFIER                 = 1;

    /**
     * The low nibble of byte 2 is the battery count and the high nibble is the component
     * identifier; for example, 0x21 gives count 1 and identifier 2.
     */
    private static final int  MASK_NUMBER_OF_BATTERIES               = 0x0F;
    private static final int  SHIFT_NUMBER_OF_BATTERIES              = 0;
    
    private static final int  MASK_COMPONENT_IDENTIFIER              = 0xF0;
    private static final int  SHIFT_COMPONENT_IDENTIFIER             = 4;

    public static final int NO_BATTERY_IDENTIFIER            = 0xFF;
    
    private static final int OFFSET_CUMULATIVE_OPERATING_TIME = 3;
    private static final int SIZE_CUMULATIVE_OPERATING_TIME   = 3;
    
    private static final int OFFSET_FRACTIONAL_BATTERY_VOLTAGE    = 6;
    private static final int SIZE_FRACTIONAL_BATTERY_VOLTAGE      = 1;
    
    private static final int OFFSET_DESCRIPTIVE_BIT_FIELD = 7;
    private static final int SIZE_DESCRIPTIVE_BIT_FIELD   = 1;
    
    /**
     * Byte 7 layout: bits 0 to 3 hold the coarse volts, bits 4 to 6 the status and bit 7 the
     * resolution flag.
     */
    private static final int SHIFT_COARSE_BATTERY_VOLTAGE       = 0;
    private static final int MASK_COARSE_BATTERY_VOLTAGE        = 0b1111;
    private static final int INVALID_COARSE_BATTERY_VOLTAGE     = 0b1111;
    
    private static final int SHIFT_BATTERY_STATUS                     = 4;
    private static final int MASK_BATTERY_STATUS                      = 0b01110000;
    
    private static final int SHIFT_CUMULATIVE_OPERATING_TIME          = 7;
    private static final int MASK_CUMULATIVE_OPERATING_TIME           = 0b10000000;
    
    private final boolean mHasBatteryIdentifier;
    private final int mNumberOfBatteries;
    private final int mIdentifier;
    private final int mCumulativeOperatingTime;
    private final int mFractionalBatteryVoltage;
    private final int mCoarseBatteryVoltage;
    private final BatteryStatus mBatteryStatus;
    private final CumulativeOperatingTimeResolution mCumulativeOperatingTimeResulution;
    
    public ANTPlusBatteryStatusPage(final byte[] payload) {
        super(payload);
        
        final int batteryIdentifierByte = (int) MessageUtils.numberFromBytes(payload, OFFSET_BATTERY_IDENTIFIER, SIZE_BATTERY_IDENTIFIER);
        
        // When byte 2 is 0xFF there is no identifier, and both count and identifier are set to -1.
        if (batteryIdentifierByte == NO_BATTERY_IDENTIFIER) {
            mHasBatteryIdentifier = false;
            mNumberOfBatteries = -1;
            mIdentifier = -1;
        }
        else {
            mHasBatteryIdentifier = true;
            mNumberOfBatteries = (int) MessageUtils.numberFromBits(batteryIdentifierByte, MASK_NUMBER_OF_BATTERIES, SHIFT_NUMBER_OF_BATTERIES);
            mIdentifier = (int) MessageUtils.numberFromBits(batteryIdentifierByte, MASK_COMPONENT_IDENTIFIER, SHIFT_COMPONENT_IDENTIFIER );
        }
        
        // This is a raw tick count in units of the resolution; with three bytes it is at most
        // 0xFFFFFF.
        mCumulativeOperatingTime = (int) MessageUtils.numberFromBytes(payload, OFFSET_CUMULATIVE_OPERATING_TIME, SIZE_CUMULATIVE_OPERATING_TIME);
        mFractionalBatteryVoltage = (int) MessageUtils.numberFromBytes(payload, OFFSET_FRACTIONAL_BATTERY_VOLTAGE, SIZE_FRACTIONAL_BATTERY_VOLTAGE);
        
        final int descriptiveBitField = (int) MessageUtils.numberFromBytes(payload, OFFSET_DESCRIPTIVE_BIT_FIELD, SIZE_DESCRIPTIVE_BIT_FIELD);
        
        mCoarseBatteryVoltage = (int) MessageUtils.numberFromBits( descriptiveBitField, MASK_COARSE_BATTERY_VOLTAGE, SHIFT_COARSE_BATTERY_VOLTAGE);
        mBatteryStatus = BatteryStatus.getValueFromInt((int) MessageUtils.numberFromBits(descriptiveBitField, MASK_BATTERY_STATUS, SHIFT_BATTERY_STATUS));
        // Bit 7 set selects two-second ticks, and bit 7 clear selects sixteen-second ticks.
        mCumulativeOperatingTimeResulution = CumulativeOperatingTimeResolution.fromRaw(MessageUtils.booleanFromNumber(MessageUtils.numberFromBits(descriptiveBitField, MASK_CUMULATIVE_OPERATING_TIME, SHIFT_CUMULATIVE_OPERATING_TIME)));
    }

    public boolean hasBatteryIdentifier() {
        return mHasBatteryIdentifier;
    }

    public int getNumberOfBatteries() {
        return mNumberOfBatteries;
    }

    public int getIdentifier() {
        return mIdentifier;
    }

    public int getCumulativeOperatingTime() {
        return mCumulativeOperatingTime;
    }

    public int getFractionalBatteryVoltage() {
        return mFractionalBatteryVoltage;
    }
    
    /**
     * If the coarse voltage bits are 0b1111, the data reported in the field is invalid.
     * 
     * @return {@code true} if the battery voltage bytes are valid
     */
    public boolean hasValidBatteryVoltage() {
        return !(mCoarseBatteryVoltage == INVALID_COARSE_BATTERY_VOLTAGE);
    }

    /**
     * Get the battery voltage, or -1 if invalid
     */
    public double getBatteryVoltage() {
        if (hasValidBatteryVoltage()) {
            // For example, coarse 3 and fractional 128 give 3 + 128/256 = 3.5 volts.
            return (((double)mCoarseBatteryVoltage) + (((double)mFractionalBatteryVoltage) / FRACTIONAL_VOLTAGE_DIVISOR));
        }
        
        return -1.0;
    }

    public int getCoarseBatteryVoltage() {
        return mCoarseBatteryVoltage;
    }

    public BatteryStatus getBatteryStatus() {
        return mBatteryStatus;
    }

    public int getCumulativeOperatingTimeResolutionSeconds() {
        return mCumulativeOperatingTimeResulution.getResolutionSeconds();
    }
    
    public int getCumulativeOperatingTimeSeconds() {
        // The raw count is multiplied by the resolution; for example, 100 ticks at 16 s give 1600
        // s. The largest case, 0xFFFFFF × 16 = 268435440, still fits in an int.
        return mCumulativeOperatingTime * getCumulativeOperatingTimeResolutionSeconds();
    }
    
    public String getCumulativeOperatingTimeString() {
        long totalSeconds = getCumulativeOperatingTimeSeconds();
        
        if (totalSeconds < 0) {
            return "<Invalid>";
        }
        else {
            // Whole days, then hours, then minutes are taken off in turn, leaving the remaining
            // seconds; for example, 1600 s gives 0 days, 0 hours, 26 minutes and 40 seconds.
            final long days = TimeUnit.SECONDS.toDays(totalSeconds);
            totalSeconds -= TimeUnit.DAYS.toSeconds(days);
            
            final long hours = TimeUnit.SECONDS.toHours(totalSeconds);
            totalSeconds -= TimeUnit.HOURS.toSeconds(hours);
            
            final long minutes = TimeUnit.SECONDS.toMinutes(totalSeconds);
            totalSeconds -= TimeUnit.MINUTES.toSeconds(minutes);
            
            // %2d pads with a space, not a zero, so 5 seconds prints as " 5".
            return String.format(Locale.US, "%d days, %d:%2d:%2d", days, hours, minutes, totalSeconds);
        }
    }
    
    /**
     * Enumeration of the cumulative operating time resolution
     */
    public static enum CumulativeOperatingTimeResolution {
        /**
         * 16 seconds resolution
         */
        SIXTEEN_SECONDS(16),
        
        /**
         * 2 seconds resolution
         */
        TWO_SECONDS(2);

        /**
         * The number of seconds that each raw operating-time tick stands for.
         */
        private final int mSeconds;
        
        private CumulativeOperatingTimeResolution(final int seconds) {
            mSeconds = seconds;
        }
        
        /**
         * @param resolutionFlag the resolution flag: 0 is 16 sec, 1 is 2 sec
         */
        public static CumulativeOperatingTimeResolution fromRaw(final boolean resolutionFlag) {
            // A true flag, meaning bit 7 was set, gives two-second ticks; false gives
            // sixteen-second ticks.
            return resolutionFlag ? TWO_SECONDS : SIXTEEN_SECONDS;
        }
        
        public int getResolutionSeconds() {
            return mSeconds;
        }
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ANT+ Battery Status Page: ");
        
        // Prints as "identifier/count", only when byte 2 was not 0xFF.
        if (mHasBatteryIdentifier) {
            sb.append(" Battery ");
            sb.append(mIdentifier);
            sb.append("/");
            sb.append(mNumberOfBatteries);
            sb.append(" ");
        }

        // When the coarse bits are all ones, the voltage is left out rather than printed as -1.
        if (hasValidBatteryVoltage()) {
            sb.append(getBatteryVoltage());
            sb.append("V ");
        }
        
        // The status is left out when the library reports it as invalid or unrecognized.
        if (mBatteryStatus != BatteryStatus.INVALID && mBatteryStatus != BatteryStatus.UNRECOGNIZED) {
            sb.append("(");
            sb.append(mBatteryStatus);
            sb.append(") ");
        }
        
        // Operating time is always appended, in the days and clock format built above.
        sb.append(getCumulativeOperatingTimeString());
        
        
        return sb.toString();
    }
}
