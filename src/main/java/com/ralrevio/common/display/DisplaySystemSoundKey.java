/*
 * Maps system sound names to integer codes 0x01 to 0x05, with UNKNOWN at 0x00 as the result when
 * no name matches.
 */
package com.ralrevio.common.display;

import java.util.Locale;

/**
 * Supported System Sound keys and their values.
 * 
 * Value Key 0x00 Unknown Received Sound Key 0x01 systemSoundPowerOn 0x02 systemSoundPowerOff 0x03 systemSoundButton 0x04
 * systemSoundNotApplicable 0x05 systemSoundAlertDefault
 */
enum DisplaySystemSoundKey {
    
    // @formatter:off
    systemSoundPowerOn(0x01),
    systemSoundPowerOff(0x02),
    systemSoundButton(0x03),
    systemSoundNotApplicable(0x04),
    systemSoundAlertDefault(0x05),

    UNKNOWN(0x00)
    ;
    // @formatter:on
    
    public static final DisplaySystemSoundKey[] VALUES = DisplaySystemSoundKey.values();
    
    /**
     * The match ignores case and surrounding spaces, e.g. " SystemSoundButton " gives
     * systemSoundButton, which has code 3. It scans every constant on each call. A null argument
     * throws NullPointerException at toLowerCase.
     */
    public static DisplaySystemSoundKey fromString(String systemSoundKey) {
        for (DisplaySystemSoundKey option : VALUES) {
            if (option.toString().toLowerCase(Locale.US).trim().equals(systemSoundKey.toLowerCase(Locale.US).trim())) {
                return option;
            }
        }
        return UNKNOWN;
    }
    
    private final int code;
    
    private DisplaySystemSoundKey(int code) {
        this.code = code;
    }
    
    public int getCode() {
        return code;
    }
}
