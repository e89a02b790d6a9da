// Stand-in for the ANT radio SDK class ResponseCode.
package com.dsi.ant.message;

/**
 * Answer of the radio to a command. Callers switch on the position: 0 is no error, 3 to 7 are bad
 * messages, 8 is a channel in the wrong state, which has to be released.
 */
public enum ResponseCode {
    RESPONSE_NO_ERROR, TRANSFER_IN_PROGRESS, TRANSFER_IN_ERROR, CHANNEL_ID_NOT_SET, MESSAGE_SIZE_EXCEEDS_LIMIT,
    INVALID_MESSAGE, INVALID_NETWORK_NUMBER, INVALID_PARAMETER_PROVIDED, CHANNEL_IN_WRONG_STATE, UNKNOWN
}
