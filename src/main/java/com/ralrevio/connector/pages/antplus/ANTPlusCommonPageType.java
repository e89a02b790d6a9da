/*
 * Maps ANT+ common data page numbers to named constants and back, returning UNKNOWN for any number
 * not listed. The lookup scans a cached copy of the constants in declaration order and stops at
 * the first match.
 */
package com.ralrevio.connector.pages.antplus;

public enum ANTPlusCommonPageType {
    ANTFS_CLIENT_BEACON(0x43),
    COMMAND_STATUS(0x47),
    ANTFS_HOST_COMMAND_RESPONSE(0x44),
    COMMAND_BURST(0x48),
    REQUEST_DATA(0x46),
    MULTI_COMPONENT_SYSTEM_MANUFACTURERS_INFORMATION(0x4E),
    MULTI_COMPONENT_SYSTEM_PRODUCT_INFORMATION(0x4F),
    MANUFACTURERS_INFORMATION(0x50),
    PRODUCT_INFORMATION(0x51),
    BATTERY_STATUS(0x52),
    TIME_AND_DATE(0x53),
    SUBFIELD_DATA(0x54),
    MEMORY_LEVEL(0x55),
    PAIRED_DEVICES(0x56),
    // Add other pages here.
    UNKNOWN(0xFFFF);
    
    /**
     * Cached once because values() builds a new array on every call.
     */
    private static final ANTPlusCommonPageType[] VALUES = values();

    private final int mPageNumber;
    
    private ANTPlusCommonPageType(final int pageNumber) {
        mPageNumber = pageNumber;
    }
    
    /**
     * A private overload that takes an int; it does not override Object.equals.
     */
    private boolean equals(final int pageNumber) {
        return pageNumber == mPageNumber;
    }
    
    public static final ANTPlusCommonPageType fromPageNumber(final int pageNumber)
    {
        // This stays the result when the loop finds no matching constant.
        ANTPlusCommonPageType enumValue = UNKNOWN;

        for(final ANTPlusCommonPageType type : VALUES) {      
            if (type.equals(pageNumber)) {
                enumValue = type;
                break;
            }
        }
        
        return enumValue;
    }
    
    /**
     * @return the page number associated with the enum
     */
    public int getPageNumber() {
        return mPageNumber;
    }
}
