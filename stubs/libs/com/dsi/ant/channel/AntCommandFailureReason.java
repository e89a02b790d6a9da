// Stand-in for the ANT radio SDK class AntCommandFailureReason.
package com.dsi.ant.channel;

/** Why a command to the radio failed. */
public enum AntCommandFailureReason {
    UNKNOWN, CHANNEL_RESPONSE, BACKGROUND_SCAN_IN_USE, CANCELLED, CHANNEL_RELEASING, INVALID_REQUEST, IO_ERROR,
    TRANSFER_FAILED, TRANSFER_IN_PROGRESS
}
