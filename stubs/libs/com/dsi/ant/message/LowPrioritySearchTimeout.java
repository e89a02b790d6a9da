// Stand-in for the ANT radio SDK class LowPrioritySearchTimeout.
package com.dsi.ant.message;

/** How long a channel searches at low priority. */
public enum LowPrioritySearchTimeout {
    TEN_SECONDS
}
