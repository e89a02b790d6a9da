/*
 * Maps display colors between a numeric code, a case-insensitive name and the Android ARGB color
 * used to draw them, with the static block filling both lookup tables from the constants. NONE and
 * INVALID both draw as transparent.
 */
package com.ralrevio.common.display;

import android.graphics.Color;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The available display color choices.
 */
public enum DisplayColor {

    BLACK(0x00, "Black", Color.BLACK),
    DARK_GREY(0x01, "DarkGray", Color.DKGRAY),
    LIGHT_GREY(0x02, "LightGray", Color.LTGRAY),
    WHITE(0x03, "White", Color.WHITE),
    NONE(0x04, "None", Color.TRANSPARENT),
    INVALID(0xff, "Invalid", Color.TRANSPARENT);

    private static final SparseArray<DisplayColor> CODES = new SparseArray<>();
    private static final Map<String, DisplayColor> STRINGS = new HashMap<>();

    static {
        for (DisplayColor enumVal : DisplayColor.values()) {
            CODES.put(enumVal.getCode(), enumVal);
            STRINGS.put(enumVal.getString().toUpperCase(Locale.US), enumVal);
        }
    }

    private final int code;
    private final String string;

    private final int androidColorCode;

    DisplayColor(int code, String string, int androidColorCode) {
        this.code = code;
        this.string = string;
        this.androidColorCode = androidColorCode;
    }

    public int getCode() {
        return code;
    }

    public int getAndroidColorCode() {
        return androidColorCode;
    }

    /**
     * Unlike DisplayAlignment.fromCode, an unknown code here returns null, not INVALID, because
     * SparseArray.get returns null for a missing key.
     */
    public static DisplayColor fromCode(int code) {
        return CODES.get(code);
    }

    /**
     * Matching ignores case, so "darkgray" gives DARK_GREY; a null or unrecognized string, for
     * example "Grey", returns the caller's alternative.
     */
    public static DisplayColor fromString(String str, DisplayColor alternative) {
        DisplayColor enumVal = null;
        if (str != null) {
            enumVal = STRINGS.get(str.toUpperCase(Locale.US));
        }
        return enumVal != null ? enumVal : alternative;
    }

    public String getString() {
        return string;
    }

}
