/*
 * Names GATT status codes and maps a connection status code to the connector's sensor connection
 * error enum.
 */
package com.ralrevio.connector.conn.devices.btle;

import com.ralrevio.connector.HardwareConnectorEnums;

class BTLEGattErrors {

    static final int GATT_NO_RESOURCES = 0x80;

    static final int GATT_INTERNAL_ERROR = 0x81;

    static final int GATT_WRONG_STATE = 0x82;

    static final int GATT_DB_FULL = 0x83;

    static final int GATT_BUSY = 0x84;

    static final int GATT_ERROR = 0x85;

    static final int GATT_CMD_STARTED = 0x86;

    static final int GATT_ILLEGAL_PARAMETER = 0x87;

    static final int GATT_PENDING = 0x88;

    static final int GATT_AUTH_FAIL = 0x89;

    static final int GATT_MORE = 0x8a;

    static final int GATT_INVALID_CFG = 0x8b;

    static final int GATT_SERVICE_STARTED = 0x8c;

    static final int GATT_ENCRYPTED_NO_MITM = 0x8d;

    static final int GATT_NOT_ENCRYPTED = 0x8e;

    static final int GATT_ENCRYPTED_MITM = 0;

    /**
     * Only two inputs get a specific error: 0x0101 becomes a GATT connect failure, and
     * GATT_ENCRYPTED_NO_MITM (0x8d) becomes an encrypted-without-MITM error. Every other code,
     * including the other constants here, maps to the unknown-error value. For example, GATT_BUSY
     * (0x84) yields BTLE_CONNECT_GATT_UNKNOWN_ERROR.
     */
    static HardwareConnectorEnums.SensorConnectionError getSensorConnectionError(int gattConnectionError) {

        // 257 means connection attempt failure
        if (gattConnectionError == 0x0101) {
            return HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_FAILURE;
        }

        switch (gattConnectionError) {
            case GATT_ENCRYPTED_NO_MITM:
                return HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM;
            default:
                return HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECT_GATT_UNKNOWN_ERROR;
        }

    }

}
