/*
 * Defines the page types of the muscle oxygen profile and a factory that picks a page class from a
 * received payload's first byte. Only measurement pages are decoded; command pages, unknown
 * numbers and any other type yield null, so callers must handle null.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.pages.ANTDataPage;

/**
 * Base class for ANT+ Muscle Oxygen Data Pages
 *
 * Known data pages: <br/>
 * <ul>
 * 	 <li>MUSCLE_OXYGEN_DATA - 0x01 Muscle Oxygen Data</li>
 *   <li>COMMANDS - 0x10 COMMANDS for Muscle Oxygen</li>
 * </ul>
 */
public abstract class ANTPlusMuscleOxygenDataPage extends ANTDataPage {

    public enum Type {
        MUSCLE_OXYGEN_DATA  (1),    // Muscle Oxygen data page.
        COMMANDS            (16),   // COMMANDS for Muscle Oxygen

        UNKNOWN			(0xFF);

        private static final Type ALL[] = Type.values();

        private final int mPageNumber;

        private Type(int pageNumber) { mPageNumber = pageNumber; }

        /**
         * Overloads rather than overrides Object.equals, comparing a raw page number with this
         * constant's number.
         */
        private boolean equals(int pageNumber) { return pageNumber == mPageNumber; }

        public static
        @NonNull
        Type fromPageNumber(int pageNumber) {
            for (Type type : ALL) {
                if (type.equals(pageNumber)) {
                    return type;
                }
            }
            return Type.UNKNOWN;
        }

        public int getPageNumber() {
            return mPageNumber;
        }
    }

    protected ANTPlusMuscleOxygenDataPage(byte[] payload) {
        super(payload);
    }

    public abstract Type getPageType();

    public static class Factory {

        private static final Logger L = new Logger("ANTPlusMuscleOxygenDataPageFactory");

        public static ANTPlusMuscleOxygenDataPage create(byte[] payload) {
            // payload[0] is a signed byte, so page numbers above 127 arrive negative, for example
            // 0xFF as -1; they match no constant but still end as UNKNOWN. An empty array throws
            // ArrayIndexOutOfBoundsException.
            byte pageNumber = payload[0];
            Type type = Type.fromPageNumber(pageNumber);
            switch (type) {
                case MUSCLE_OXYGEN_DATA:
                    return new ANTPlusMuscleOxygenMeasurementDataPage(payload);
                case COMMANDS:
                    // Received command pages are not decoded here
                    return null;
                case UNKNOWN:
                    L.w("Received unknown data page: " + pageNumber);
                    return null;
                default:
                    // Unreachable with the constants listed above; it reports any constant added
                    // without a case.
                    Logger.assert_(type);
                    return null;
            }
        }
    }

}
