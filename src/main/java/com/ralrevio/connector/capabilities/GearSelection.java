/*
 * Gear-selection capability reporting, for each gear system, the current index and the gear count.
 * GearType maps front and rear to integer codes through a SparseArray built once when the enum
 * loads. GearStatus is an immutable value pairing a type with its index and count. Data says per
 * GearType whether a status exists and returns it, and Listener receives each new Data.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public interface GearSelection extends Capability {

    public enum GearType {
        FRONT (0x00),
        REAR  (0x01),
        ;

        /**
         * Cached copy of values(), initialised before the static block below, so the loop reuses
         * it instead of allocating another array.
         */
        public static final GearType[] VALUES = GearType.values();

        private static SparseArray <GearType> CODE_LOOKUP = new SparseArray<GearType>();

        static {
            for (GearType type : VALUES) {
                // A duplicate code fails class initialisation with an AssertionError, so two
                // constants can never share one lookup slot.
                if (CODE_LOOKUP.indexOfKey(type.code) >= 0)
                    throw new AssertionError("Non unique code " + type.code);
                CODE_LOOKUP.put(type.code, type);
            }
        }

        private final int code;

        private GearType (int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isFront() {
            return this == FRONT;
        }

        /**
         * Returns null for any code other than 0 or 1.
         */
        public static GearType fromCode(final int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    /**
     *  Static class to encapsulate the state of a specific gear.
     */
    public static class GearStatus {
        private final GearType mGearType;
        private final int mGearCount;
        private final int mGearIndex;

        /**
         * The parameter order is index before count, which differs from the order the fields are
         * assigned.
         */
        public GearStatus(GearType gearType, final int gearIndex, final int gearCount) {
            mGearType = gearType;
            mGearCount = gearCount;
            mGearIndex = gearIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GearStatus status = (GearStatus) o;

            // Equality compares only count and index and ignores mGearType, so a FRONT status and
            // a REAR status with gear 2 of 3 are equal.
            if (mGearCount != status.mGearCount) return false;
            return mGearIndex == status.mGearIndex;

        }
        public int getGearCount() {
            return mGearCount;
        }

        public int getGearIndex() {
            return mGearIndex;
        }

        public GearType getGearType() {return mGearType;}
        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal objects hash alike; for example, count
            // 3 and index 2 give 31*3+2 = 95.
            int result = mGearCount;
            result = 31 * result + mGearIndex;
            return result;
        }

        @Override
        public String toString() {
            return "GearStatus [count=" + mGearCount + " current=" + mGearIndex + "]";
        }
    }

    /**
     * Data structure defining the latest status of each gear system on a connected device.
     */
    public interface Data extends Capability.Data {

        public abstract boolean hasGearStatus(final GearType gearType);

        public GearStatus getStatus(final GearType gearType);

    }

    public interface Listener {

        public void onGearSelectionData(Data data);

    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    public Data getGearSelectionData();

}
