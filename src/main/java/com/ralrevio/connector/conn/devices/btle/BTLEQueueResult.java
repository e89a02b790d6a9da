/*
 * Outcome of queueing a BTLE command; only QUEUE_COMMAND_OK counts as success.
 */
package com.ralrevio.connector.conn.devices.btle;

public enum BTLEQueueResult {
    QUEUE_DISABLED,
    QUEUE_COMMAND_OK,
    CHAR_NOT_FOUND;

    public boolean success() {
        return (this == QUEUE_COMMAND_OK);
    }
}
