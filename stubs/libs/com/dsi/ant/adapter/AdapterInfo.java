// Stand-in for the ANT radio SDK class AdapterInfo.
package com.dsi.ant.adapter;

/** One ANT adapter of the radio service. */
public class AdapterInfo {
}
