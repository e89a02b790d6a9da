/*
 * Lists the kinds of recorded activity, each with an int code that fromCode resolves through a
 * SparseArray filled when the class loads; an unmatched code such as 8 gives null.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public enum ActivityType {
    NONE(0),
    RUNNING(1),
    INDOOR_CYCLING(2),
    CYCLING(3),
    SWIMMING(4),
    X_COUNTING(5),
    RUNNING_FILTERED(6),
    ELLIPTICAL(7);


    /**
     * Filled without a duplicate check, so if two constants shared a code, the one declared later
     * would win.
     */
    private static final SparseArray<ActivityType> CODE_LOOKUP = new SparseArray<>();
    static {
        for (ActivityType e : ActivityType.values())
            CODE_LOOKUP.put(e.getCode(), e);
    }


    private final int code;

    ActivityType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public static ActivityType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }
}
