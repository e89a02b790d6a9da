// Stand-in for the ANT radio SDK class PredefinedNetwork.
package com.dsi.ant.channel;

/** The networks the ANT radio service knows the key of. */
public enum PredefinedNetwork {
    ANT_PLUS_1
}
