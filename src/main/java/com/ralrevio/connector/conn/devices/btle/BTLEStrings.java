/*
 * Turns Bluetooth integers into names for log lines; each lookup returns a readable constant name
 * or falls back to a prefix plus the raw decimal number, so no input yields null.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;

/**
 * Readable names of Bluetooth codes, for logging.
 */
public class BTLEStrings {

    /**
     * The address only: reading the name needs the connect permission.
     */
    public static String device(BluetoothDevice device) {
        // Null gives the text "null", so log calls need no check of their own.
        return device == null ? "null" : device.getAddress();
    }

    /**
     * Tests each known bit separately, so any mix of flags is listed in the table's order,
     * whatever order the bits were set in.
     */
    public static String gattCharacteristicProperties(int properties) {
        // flags and names are parallel arrays: index i of one belongs to index i of the other, so
        // both must change together.
        final int[] flags = {BluetoothGattCharacteristic.PROPERTY_BROADCAST, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS};
        final String[] names = {"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE",
                "SIGNED_WRITE", "EXTENDED_PROPS"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < flags.length; i++) {
            if ((properties & flags[i]) != 0) {
                // Example: PROPERTY_READ plus PROPERTY_NOTIFY gives "READ|NOTIFY"; the bar goes
                // only between names, and properties of 0 give an empty string.
                sb.append(sb.length() > 0 ? "|" : "").append(names[i]);
            }
        }
        return sb.toString();
    }

    public static String gattConnectionState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED: return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING: return "CONNECTING";
            case BluetoothProfile.STATE_CONNECTED: return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING: return "DISCONNECTING";
            // Example: an unlisted state 7 gives UNKNOWN_STATE_7.
            default: return "UNKNOWN_STATE_" + state;
        }
    }

    public static String gattStatus(int status) {
        // Mixes the platform's named statuses with codes from BTLEGattErrors; a switch rejects
        // duplicate case values at compile time, so no two of these constants may share a number.
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS: return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED: return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET: return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED: return "GATT_CONNECTION_CONGESTED";
            case BTLEGattErrors.GATT_NO_RESOURCES: return "GATT_NO_RESOURCES";
            case BTLEGattErrors.GATT_INTERNAL_ERROR: return "GATT_INTERNAL_ERROR";
            case BTLEGattErrors.GATT_WRONG_STATE: return "GATT_WRONG_STATE";
            case BTLEGattErrors.GATT_DB_FULL: return "GATT_DB_FULL";
            case BTLEGattErrors.GATT_BUSY: return "GATT_BUSY";
            case BTLEGattErrors.GATT_ERROR: return "GATT_ERROR";
            case BTLEGattErrors.GATT_AUTH_FAIL: return "GATT_AUTH_FAIL";
            case BluetoothGatt.GATT_FAILURE: return "GATT_FAILURE";
            // An unlisted status n gives GATT_STATUS_n in decimal.
            default: return "GATT_STATUS_" + status;
        }
    }

    public static String scanCallbackErrorCode(int errorCode) {
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED: return "SCAN_FAILED_ALREADY_STARTED";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED: return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR: return "SCAN_FAILED_INTERNAL_ERROR";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED: return "SCAN_FAILED_FEATURE_UNSUPPORTED";
            // An unlisted error code n gives SCAN_FAILED_n.
            default: return "SCAN_FAILED_" + errorCode;
        }
    }

}
