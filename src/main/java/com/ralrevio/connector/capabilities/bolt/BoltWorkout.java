/*
 * Declares a capability for reading workout state and data and for transferring or deleting
 * recorded workouts. BWorkoutDataType is the central translation table: each constant pairs a
 * device code with a standard data type code, both are indexed in SparseArrays checked for
 * uniqueness at class load, and getNumBytes sizes a value from its device code. Samples arrive as
 * a relative time plus a map of data type to float. Summary values are nullable Doubles keyed by
 * session, data type, frame type and optional lap and interval. Transfer start and stop outcomes
 * come back through onStartTransferRsp and onStopTransferRsp.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.util.SparseArray;

import com.ralrevio.connector.capabilities.Capability;

import java.util.Map;

public interface BoltWorkout extends Capability {

    /////////////////////////////////////////////////////////////////////
    // ENUMS
    /////////////////////////////////////////////////////////////////////


    enum BWorkoutState {
        ACTIVE(1),
        NONE(0),
        PAUSED(2),
        ;

        public final static BWorkoutState[] VALUES = values();

        /**
         * Stored as int rather than narrowed to byte like the result enums, although the codes
         * 0..2 would fit either way.
         */
        private final int code;

        BWorkoutState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isLive() {
            // NONE is the only state that is not live, so a workout counts as live while it is
            // active or paused.
            return this == ACTIVE || this == PAUSED;
        }

        public static BWorkoutState fromCode(int code) {
            for (BWorkoutState e : VALUES) {
                if (e.code == code) return e;
            }

            return null;
        }
    }

    /**
     * The second field is the corresponding standard data type code.
     */
    enum BWorkoutDataType {
        /**
         * The first argument is the device code and the second the standard code. Most constants
         * use the same number for both, but some differ: POWER_BIKE maps device 66 to standard 2,
         * and ROUTE_LAT maps 176 to 92.
         */
        CADENCE(43, 43),
        DISTANCE(36, 36),
        ELEVATION(37, 37),
        GPS_HEADING(47, 47),
        GPS_LAT(13, 13),
        GPS_LON(14, 14),
        GRADE(38, 38),
        HEART_BEATS(16, 16),
        HEARTRATE(17, 17),
        INTERVAL_INDEX(49, 49),
        LAP_INDEX(30, 30),
        POWER_BIKE(66, 2),
        SPEED(39, 39),
        TEMPERATURE(27, 27),
        ROUTE_HEADING(175, 95),
        ROUTE_LAT(176, 92),
        ROUTE_LON(177, 93),
        WORK(67, 67),
        ACTIVE(0, 28),
        BATTERY_LOCAL(1, 48),
        POWER_BIKE_LR_BALANCE(100, 75),
        HEMOGLOBIN_CONCENTRATION(101, 105),
        SATURATED_HEMOGLOBIN(102, 106),
        ;

        public final static BWorkoutDataType[] VALUES = values();

        /**
         * Reverse index from standard code to constant, used by fromStdDataTypeCode.
         */
        private static SparseArray<BWorkoutDataType> STD_CODE_LOOKUP = new SparseArray<>();

        private static SparseArray<BWorkoutDataType> CODE_LOOKUP = new SparseArray<>();

        static {
            // Both indexes are built at class load, and a duplicate in either column throws
            // AssertionError naming the code. A new constant must therefore use a device code and
            // a standard code that no other constant uses.
            for (BWorkoutDataType e : VALUES) {
                if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
                    throw new AssertionError("Non unique code " + e.code);
                }
                CODE_LOOKUP.put(e.code, e);
            }

            for (BWorkoutDataType e : VALUES) {
                if (STD_CODE_LOOKUP.indexOfKey(e.stdDataTypeCode) >= 0) {
                    throw new AssertionError("Non unique code " + e.stdDataTypeCode);
                }
                STD_CODE_LOOKUP.put(e.stdDataTypeCode, e);
            }
        }

        /**
         * Kept as int because the route codes 175..177 exceed the byte range and would wrap
         * negative if narrowed.
         */
        private final int code;

        private final int stdDataTypeCode; // corresponding code in standard data types

        BWorkoutDataType(int code, int stdDataTypeCode) {
            this.code = code;
            this.stdDataTypeCode = stdDataTypeCode;
        }

        public int getStdDataTypeCode() {
            return stdDataTypeCode;
        }

        public static BWorkoutDataType fromStdDataTypeCode(int stdDataTypeCode) {
            // Returns null for a standard code with no constant, so fromStdDataTypeCode(3) is
            // null.
            return STD_CODE_LOOKUP.get(stdDataTypeCode);
        }

        public int getCode() {
            return code;
        }

        public static BWorkoutDataType fromCode(int code) {
            // fromCode(2) is null, because 2 appears only as a standard code (POWER_BIKE), never
            // as a device code.
            return CODE_LOOKUP.get(code);
        }

        /**
         * Takes a raw device code, not a constant, so it also sizes codes with no enum entry.
         * Codes from 175 up take 4 bytes (ROUTE_LAT, 176), codes from 100 to 174 take 2
         * (POWER_BIKE_LR_BALANCE, 100), and everything lower takes 1 (HEARTRATE, 17), including
         * negative codes.
         */
        public static int getNumBytes(int code) {
            if (code >= 175) return 4;
            if (code >= 100) return 2;
            return 1;
        }
    }

    enum BStartTransferResult {
        NOT_FOUND(1),
        OK(0),
        ;

        public final static BStartTransferResult[] VALUES = values();

        private final byte code;

        BStartTransferResult(int code) {
            this.code = (byte) code;
        }

        /**
         * True only for OK. A null returned by fromCode cannot call this, so callers must check
         * for null first.
         */
        public boolean success() {
            return this == OK;
        }

        public byte getCode() {
            return code;
        }

        public static BStartTransferResult fromCode(int code) {
            for (BStartTransferResult e : VALUES) {
                if (e.code == code) return e;
            }

            return null;
        }
    }

    enum BStopTransferResult {
        CANCELLED(4),
        COMPLETE(3),
        DECODING_ERROR(2),
        OK(0),
        OUT_OF_SEQUENCE(1),
        WORKOUT_NOT_FOUND(5),
        FIT_DECODING_ERROR(6),
        ;

        public final static BStopTransferResult[] VALUES = values();

        /**
         * Indexed by int code and guarded against duplicates in the same way as BWorkoutDataType.
         */
        private static SparseArray<BStopTransferResult> CODE_LOOKUP = new SparseArray<>();

        static {
            for (BStopTransferResult e : VALUES) {
                if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
                    throw new AssertionError("Non unique code " + e.code);
                }
                CODE_LOOKUP.put(e.code, e);
            }
        }

        private final int code;

        BStopTransferResult(int code) {
            this.code = code;
        }

        /**
         * True only for COMPLETE, so OK and CANCELLED both return false here.
         */
        public boolean complete() {
            return this == COMPLETE;
        }

        public int getCode() {
            return code;
        }

        public static BStopTransferResult fromCode(int code) {
            // Codes 0..6 each decode to a constant, and any other code returns null.
            return CODE_LOOKUP.get(code);
        }
    }

    /////////////////////////////////////////////////////////////////////
    // STRUCTS
    /////////////////////////////////////////////////////////////////////

    interface BWorkoutStatus {

        BWorkoutState getWorkoutState();

        /**
         * @return workout ID that is valid, or in progress
         */
        int getLatestWorkoutId();

    }

    /////////////////////////////////////////////////////////////////////
    // SAMPLES
    /////////////////////////////////////////////////////////////////////

    interface BWorkoutSample {

        /**
         * @return relative time in ms
         */
        long getRelTimeMs();

        /**
         * Keyed by data type, so a type that has no entry in a sample gives null from Map.get.
         */
        Map<BWorkoutDataType, Float> getValues();
    }

    /////////////////////////////////////////////////////////////////////
    // LISTENERS
    /////////////////////////////////////////////////////////////////////

    interface Listener {

        void onWorkoutStatus(BWorkoutStatus status);

        /**
         * lapNum, intervalNum and value are boxed and may be null, unlike the primitive session
         * id, data type and frame type.
         */
        void onWorkoutSummaryData(int sessionId, int workoutDataType, int frameType, Integer lapNum, Integer intervalNum, Double value);

        void onWorkoutSample(int sessionId, BWorkoutSample sample);

        void onWorkoutDeletionsRsp(int count, int status);

        /**
         * Receives the ids as a plain int array, the same form that sendDeletedWorkouts takes for
         * its ids.
         */
        void onDeletedWorkouts(int[] rids);

        /**
         * @param rid         session id
         * @param start_ts    UTC timestamp for session start
         * @param start_rsp   indicates if the transfer has started successfully
         */
        void onStartTransferRsp(int rid, long start_ts, BStartTransferResult start_rsp);

        /**
         * Response to a request to stop the workout transfer via sendStopTransferWorkoutSamples()
         * @param rid          session id
         * @param stop_rsp     indicates transfer status
         */
        void onStopTransferRsp(int rid, BStopTransferResult stop_rsp);

    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /////////////////////////////////////////////////////////////////////
    // REQUESTERS
    /////////////////////////////////////////////////////////////////////

    boolean sendGetWorkoutStatus();

    /**
     * Uses the same frameType, lapNum and intervalNum parameters as getWorkoutData and
     * onWorkoutSummaryData, and the boxed lap and interval may be null.
     */
    boolean sendGetWorkoutData(int frameType, int dvs, int offset, Integer lapNum, Integer intervalNum);

    /**
     * The start time is given in milliseconds, while onStartTransferRsp reports start_ts as a UTC
     * timestamp.
     */
    boolean sendStartTransferWorkoutSamples(int sessionId, long startTimeMs);

    boolean sendStopTransferWorkoutSamples(int sessionId);

    /**
     * Takes a starting id together with an explicit array of ids.
     */
    boolean sendDeletedWorkouts(int startFromId, int[] ids);

    /////////////////////////////////////////////////////////////////////
    // STATUS
    /////////////////////////////////////////////////////////////////////

    BWorkoutStatus getWorkoutStatus();

    /**
     * Returns the id as a plain int, so unlike getWorkoutData it cannot signal absence with null.
     */
    int getTransferringWorkoutId();

    /**
     * Looked up by the same five values that onWorkoutSummaryData reports, and returns a boxed
     * Double that can be null.
     */
    Double getWorkoutData(int sessionId, int workoutDataType, int frameType, Integer lapNum, Integer intervalNum);

}
