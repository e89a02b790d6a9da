/*
 * Maps text alignment values to and from an integer code and a case-insensitive name, with INVALID
 * as the fallback for an unknown code or name. The static block fills both lookup tables from the
 * constants, and three predicates group each horizontal form with its vertical counterpart.
 */
package com.ralrevio.common.display;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum DisplayAlignment {
    LEFT(0, "left"), CENTER(1, "center"), RIGHT(2, "right"),
    VLEFT(3, "vleft"), VCENTER(4, "vcenter"), VRIGHT(5, "vright"),
    INVALID(255, "");

    private static final SparseArray<DisplayAlignment> CODES = new SparseArray<>();
    private static final Map<String, DisplayAlignment> STRINGS = new HashMap<>();

    static {
        for (DisplayAlignment align : values()) {
            CODES.put(align.getCode(), align);
            // Names are stored upper-cased with Locale.US, so fromString matches "Center" and
            // "CENTER" alike whatever the device locale.
            STRINGS.put(align.getString().toUpperCase(Locale.US), align);
        }
    }

    private final int code;

    private final String str;

    DisplayAlignment(int code, String str) {
        this.code = code;
        this.str = str;
    }

    public int getCode() {
        return code;
    }

    public String getString() {
        return str;
    }

    /**
     * An unknown code such as 7 is absent from the table and returns INVALID rather than null.
     */
    public static DisplayAlignment fromCode(int code) {
        DisplayAlignment result = CODES.get(code);
        return result != null ? result : INVALID;
    }

    public static DisplayAlignment fromString(String str) {
        DisplayAlignment result = STRINGS.get(str.toUpperCase(Locale.US));
        return result != null ? result : INVALID;
    }

    public boolean isCenter() {
        return this == CENTER || this == VCENTER;
    }

    public boolean isRight() {
        return this == RIGHT || this == VRIGHT;
    }

    public boolean isVertical() {
        return this == VRIGHT || this == VCENTER || this == VLEFT;
    }

}
