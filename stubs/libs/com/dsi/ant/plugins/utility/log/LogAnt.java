// Stand-in for the ANT radio SDK class LogAnt.
package com.dsi.ant.plugins.utility.log;

import android.content.Context;

/** Log level of the ANT+ plugins. */
public class LogAnt {

    public enum DebugLevel {NONE, VERBOSE}

    /** The stand-in plugins write no log, so there is no level to keep. */
    public static void setDebugLevel(DebugLevel level, Context context) {
    }
}
