/*
 * Maps raw Shimano device type values to constants by scanning VALUES in order; any value other
 * than 0x01 yields UNKNOWN.
 */
package com.ralrevio.connector.conn.stacks.ant;

/**
 * Shimano device types.
 */
public enum ANTDeviceTypeShim {
    DI2(0x01),
    UNKNOWN(0xFFFF);

    public static final ANTDeviceTypeShim[] VALUES = values();
    
    private final int mRawValue;

    private ANTDeviceTypeShim(int rawValue) {
        mRawValue = rawValue;
    }

    public int getRawDeviceType() {
        return mRawValue;
    }
    
    public static ANTDeviceTypeShim fromRaw(int val) {
        for (ANTDeviceTypeShim tgt : VALUES) {
            if (tgt.mRawValue == val) {
                return tgt;
            }
        }
        
        return UNKNOWN;
    }
}
