package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Represents the Motion data for a sensor
 */
public interface XMotion extends Capability {

	/**
	 * Get Motion data
	 * 
	 * @return XMotion.Data
	 */
	XMotion.Data getXMotionData();

	/**
	 * Reset Motion data
	 */
	void resetXMotionData();

    //////////////////////////////////////////////////////////////////////////////
    // MOTION DATA
    //////////////////////////////////////////////////////////////////////////////

    public enum DeviceOrientation {

        /**
         * The codes here are not in declaration order. fromCode looks them up by code, never by
         * ordinal.
         */
        FaceDown        (0x06),
        FaceUp          (0x05),
        /**
         * Code 0 maps to NotAvailable.
         */
        NotAvailable    (0x00),
        RightDown       (0x04),
        RightUp         (0x03),
        TopDown         (0x02),
        TopUp           (0x01);

        /**
         * Code for this orientation; fromCode maps a code back to its value.
         */
        private final int code;

        private DeviceOrientation(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Built once when the enum class loads, mapping each code to its orientation.
         */
        private static final SparseArray<DeviceOrientation> CODE_LOOKUP;

        static {
            // Filled in the static block from values().
            CODE_LOOKUP = new SparseArray<DeviceOrientation>();
            // Each code is used once, so no entry overwrites another.
            for (DeviceOrientation orientation : DeviceOrientation.values()) {
                // Keyed by the code rather than the ordinal.
                CODE_LOOKUP.put(orientation.getCode(), orientation);
            }
        }

        /**
         * Returns null for any code not listed above, including codes above 6. Callers should not
         * expect NotAvailable for an unknown code.
         */
        public static DeviceOrientation fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

	/**
	 * One motion reading, giving the latest orientation and the accumulated counts and times.
	 */
	public interface Data extends Capability.Data {

		/**
		 * Get the last motion device time
		 * 
		 * @return TimeInstant
		 */
        TimeInstant getLastMotionDeviceTime();

		/**
		 * Get the most recent device orientation
		 *
		 * @return DeviceOrientation
		 */
        DeviceOrientation getDeviceOrientation();

        /**
         * Get accumulated movement motion count
         *
         * @return long
         */
        long getAccumMotionCount();

		/**
		 * Get the accumulated moving time
		 * 
		 * @return TimePeriod
		 */
        TimePeriod getAccumMovingTime();

        /**
         * Get accumulated correct position time
         *
         * @return TimePeriod
         */
        TimePeriod getAccumCorrectPosTime();

        /**
         * Get accumulated incorrect position time
         *
         * @return TimePeriod
         */
        TimePeriod getAccumIncorrectPosTime();
	}

	/**
	 * A Listener to process Motion updates
	 */
	public interface Listener {

		/**
		 * Dispatched when a new Motion data event is available
		 * 
		 * @param data
		 */
		void onXMotionData(XMotion.Data data);

		/**
		 * Dispatched when a reset of Motion data has been completed
		 * successfully
		 */
		void onXMotionDataReset();
	}

	/**
	 * Add a listener of Motion data
	 * 
	 * @param listener
	 */
	void addListener(Listener listener);

	/**
	 * Remove a listener of Motion data
	 * 
	 * @param listener
	 */
	void removeListener(Listener listener);
}
