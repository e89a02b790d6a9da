// Stand-in for the ANT radio SDK class EventFlag.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Flags attached to a data event; the stand-in radio raises none. */
public enum EventFlag {
}
