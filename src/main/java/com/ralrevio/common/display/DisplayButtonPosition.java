/*
 * Lists the six button positions, each with a bit mask so that several positions can be combined
 * into one int; FRONT's mask is 0, so it contributes no bit.
 */
package com.ralrevio.common.display;

/**
 * Buttons are in specific positions mapped to 1, 2, 4, 8, or 16.
 */
public enum DisplayButtonPosition {
    NORTH_WEST(0x02), NORTH_EAST(0x01), 
    SOUTH_WEST(0x08), SOUTH_EAST(0x04),
    SCREEN(0x10),
    FRONT(0x00);

    public static final DisplayButtonPosition[] VALUES = DisplayButtonPosition.values();

    private final int mMask;

    DisplayButtonPosition(int mask) {
        this.mMask = mask;
    }

    public int getMask() {
        return mMask;
    }
}
