package com.ralrevio.connector.pages.antplus;

import com.dsi.ant.message.MessageUtils;

public enum ANTPlusDataPageCategory {
    DEVICE_TYPE_SPECIFIC(0x00,0x3F),
    COMMON(0x40, 0x5D),
    BROADCAST_FIT(0x5E, 0x7F),
    MANUFACTURER_SPECIFIC(0xF0, 0xFF),
    /**
     * 0xFFFF lies outside the 8-bit page range, so UNKNOWN is returned only as the fallback.
     */
    UNKNOWN(0xFFFF, 0xFFFF);
    
    /** 
     * Stored values here to prevent calling of values() on enum, 
     * which will return a new array each time - this is inefficient 
     */
    private static final ANTPlusDataPageCategory[] VALUES = values();
    
    private final int mMin;
    private final int mMax;

    private ANTPlusDataPageCategory(final int min, final int max) {
        mMin = min;
        mMax = max;
    }

    /**
     * @param pageNumber The page number to categorize
     * @return The category that this page falls into
     */
    public static ANTPlusDataPageCategory fromPageNumber(final int pageNumber) {
        // Ranges are checked in declaration order and must not overlap; pages 0x80 to 0xEF fall
        // through to UNKNOWN.
        for (ANTPlusDataPageCategory type : VALUES) {
            if (type.hasPageNumber(pageNumber)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * Test if this pageNumber falls in our category
     * @param pageNumber  the page number to check <br> (unsigned 8 bit int)
     * @return {@code true} if this page number is in our range, {@code false} otherwise
     */
    private boolean hasPageNumber(int pageNumber) {
        // Both bounds are inclusive, so COMMON covers 0x40 through 0x5D.
        return MessageUtils.inRange(pageNumber, mMin, mMax);
    }

    public int getStartOfPageRange() {
        return mMin;
    }

    public int getEndOfPageRange() {
        return mMax;
    }
}
