// Stand-in for the ANT radio SDK class UnsupportedFeatureException.
package com.dsi.ant.channel;

/** The radio lacks a feature a command asked for. */
public class UnsupportedFeatureException extends Exception {
}
