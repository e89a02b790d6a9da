/*
 * Maps wire codes 0 and 1 to the right and left pedal, with UNKNOWN holding -1.
 */
package com.ralrevio.connector.pages.antplus.bikepower;

public enum ANTPlusBikePowerComponentType {

    RIGHT_PEDAL(0),

    LEFT_PEDAL(1),

    UNKNOWN(-1);

    private static final ANTPlusBikePowerComponentType[] VALUES = values();

    private final int mCode;

    ANTPlusBikePowerComponentType(int code) {
        mCode = code;
    }

    public static ANTPlusBikePowerComponentType fromCode(int code) {
        for (ANTPlusBikePowerComponentType component : VALUES) {
            if (component.mCode == code) {
                return component;
            }
        }
        // An unmatched code, for example 2, yields null rather than UNKNOWN, so callers must
        // check.
        return null;
    }

    public int getCode() {
        return mCode;
    }

}
