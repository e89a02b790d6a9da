/*
 * Declares cycle-motion enums: an indoor/outdoor type and a rider position that carries a one-byte
 * code. When RiderPosition loads, it fills a SparseArray from its constants so that fromCode can
 * map an integer code back to a constant.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public interface CycleMotion extends Capability {
	
	public enum CycleMotionType {
		INDOOR,
		OUTDOOR,
	}

    /**
     * Rider Position
     */
    public enum RiderPosition {
        NOT_AVAILABLE (0x00),
        UNKNOWN (0x01),
        SITTING (0x02),
        STANDING (0x03),
        INVALID (0xFF),
        ;

        private final byte code;

        private RiderPosition(final int code) {
            this.code = (byte) code;
        }

        private int getCode() {
            return code;
        }

        private static final SparseArray<RiderPosition> CODE_LOOKUP = new SparseArray<RiderPosition>();


        static {
            for (RiderPosition riderPosition : RiderPosition.values()) {
                CODE_LOOKUP.put(riderPosition.getCode(), riderPosition);
            }
        }

        /**
         * Returns the constant registered under this code, or null when no constant has it.
         */
        public static RiderPosition fromCode(final int code) {
            return CODE_LOOKUP.get(code);
        }

    }


}
