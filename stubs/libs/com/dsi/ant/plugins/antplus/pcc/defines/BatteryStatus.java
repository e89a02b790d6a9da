// Stand-in for the ANT radio SDK class BatteryStatus.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Battery status field of the ANT+ common battery page. */
public enum BatteryStatus {
    NEW(1), GOOD(2), OK(3), LOW(4), CRITICAL(5), INVALID(7), UNRECOGNIZED(-1);

    private final int intValue;

    BatteryStatus(int intValue) {
        this.intValue = intValue;
    }

    /** Codes without a constant give UNRECOGNIZED. */
    public static BatteryStatus getValueFromInt(int intValue) {
        for (BatteryStatus status : values()) {
            if (status.intValue == intValue) return status;
        }
        return UNRECOGNIZED;
    }
}
