/*
 * Pulls the Bluetooth hardware address out of a BLE scan result and returns null when the result
 * or its device is missing.
 */
package com.qualario.jetblackpro.utils.sensor;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class BluetoothWrapper {

    public BluetoothWrapper() {
    }

    public String getBleAddress(ScanResult result) {
        if (result != null && result.getDevice() != null) {
            return result.getDevice().getAddress();
        }

        return null;
    }
}
