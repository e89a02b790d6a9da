// Stand-in for the ANT radio SDK class EventBufferSettings.
package com.dsi.ant.channel;

/** Event buffering settings of the adapter. */
public class EventBufferSettings {
}
