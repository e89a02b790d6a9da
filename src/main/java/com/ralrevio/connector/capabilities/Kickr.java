package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

/**
 * Controls a bike trainer by mode; each send returns whether the command could be sent, and
 * results arrive through the Listener.
 */
public interface Kickr {

    /**
     * 0x80000000 is Integer.MIN_VALUE, used as the unknown marker for int values.
     */
    public static final int KICKR_UNKNOWN_INT = 0x80000000;

    /**
     * Each mode has the code sent to the trainer; the declaration order is alphabetical and does
     * not match the codes.
     */
    public enum BikeTrainerMode {
        ERG (0x02),
        FTP (0x05),
        NONE (0x00),
        RESISTANCE (0x04),
        SIM (0x03),
        STANDARD (0x01);

        public static final BikeTrainerMode[] VALUES = BikeTrainerMode.values();
        
        private static SparseArray <BikeTrainerMode> CODE_LOOKUP = new SparseArray<BikeTrainerMode>();

        static {
            // Two modes with the same code would make one unreachable through fromCode, so class
            // loading fails with AssertionError.
            for (BikeTrainerMode type : VALUES) {
                if (CODE_LOOKUP.indexOfKey(type.code) >= 0)
                    throw new AssertionError("Non unique code " + type.code);
                CODE_LOOKUP.put(type.code, type);
            }
        }


        private final int code;

        private BikeTrainerMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for codes other than 0x00 to 0x05.
         */
        public static BikeTrainerMode fromCode(final int code) {
            return CODE_LOOKUP.get(code);
        }

        public boolean isErg() {
            return this == ERG;
        }

        public boolean isStd() {
            return this == STANDARD;
        }

        public boolean isRes() {
            return this == RESISTANCE;
        }

    }

    public interface Listener {

        public void onGetBikeTrainerModeResponse(boolean result, BikeTrainerMode mode);
        
        public void onSetBikeTrainerModeResponse(boolean result, BikeTrainerMode mode);


        public void onSetSimModeGradeResponse(boolean result);

        public void onSetSimModeWindSpeedResponse(boolean result);

        public void onSetSimModeWindResistanceResponse(boolean result);

        public void onSetSimModeRollingResistanceResponse(boolean result);


        public void onSetWheelCircumferenceResponse(boolean result);
    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    public boolean sendGetBikeTrainerMode();

    public boolean sendSetSimModeGrade(float grade);

    public boolean sendSetSimModeWindSpeed(float windSpeed);

    public boolean sendSetSimModeWindResistance(float windResistance);

    public boolean sendSetSimModeRollingResistance(float rollingResistance);

    /**
     * Sets grade, wind speed and rolling resistance together; wind resistance is only set
     * separately.
     */
    public boolean sendSetSimMode(float grade, float windSpeed, float rollingResistance);

    public boolean sendSetResistanceMode(float resistance);

    /**
     * Standard mode takes an int level and ERG an int target power, while the other modes take
     * floats.
     */
    public boolean sendSetStandardMode(int level);

    public boolean sendSetErgMode(int power);

    public boolean sendSetWheelCircumference(float wheelCircumference);

    /**
     * Get the most recently used mode.
     */
    public BikeTrainerMode getBikeTrainerMode();

    /**
     * Get the most recently used SIM Mode Grade.
     */
    public float getSimModeGrade();

    /**
     * Get the most recently used SIM Mode Wind Speed.
     */
    public float getSimModeWindSpeed();

    /**
     * Get the most recently used SIM Mode Weight.
     */
    public float getSimModeWeight();

    /**
     * Get the most recently used SIM Mode Wind Resistance Coefficient.
     */
    public float getSimModeWindResistanceCoefficient();

    /**
     * Get the most recently used SIM Mode Rolling Resistance Coefficient.
     */
    public float getSimModeRollingResistanceCoefficient();

    /**
     * Get the most recently used RESISTANCE Mode Resistance Value.
     */
    public float getResistanceModeResistance();

    /**
     * Get the most recently used STD Mode Static Level integer value.
     */
    public int getStandardModeLevel();

    /**
     * Get the most recently used ERG Mode Target Power value.
     */
    public int getErgModePower();

    /**
     * Get the most recent wheelCircumference value.
     */
    public float getWheelCircumference();
}
