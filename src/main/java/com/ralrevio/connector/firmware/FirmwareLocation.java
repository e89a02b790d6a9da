/*
 * Names the two firmware slots, A and B, plus UNKNOWN; opposite() swaps A and B and leaves UNKNOWN
 * as it is.
 */
package com.ralrevio.connector.firmware;

public enum FirmwareLocation {
    A_SIDE, B_SIDE, UNKNOWN;

    public FirmwareLocation opposite() {
        switch (this) {
            case A_SIDE: return B_SIDE;
            case B_SIDE: return A_SIDE;
            case UNKNOWN: return UNKNOWN;
        }
        throw new AssertionError("Unexpected enum constant " + this);
    }
}
