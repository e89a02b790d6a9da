// Stand-in for the ANT radio SDK class AntSupportChecker.
package com.dsi.ant;

import android.content.Context;

/** Whether the device has ANT radio hardware; the stand-in device has a built-in ANT radio. */
public class AntSupportChecker {

    /**
     * Always true here, where the SDK checks the device for ANT support.
     */
    public static boolean hasAntFeature(Context context) {
        return true;
    }

    /** The radio is built in, not an add-on such as a USB stick. */
    public static boolean hasAntAddOn(Context context) {
        return false;
    }
}
