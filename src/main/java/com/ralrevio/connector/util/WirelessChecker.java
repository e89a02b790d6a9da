/*
 * Reduces the Bluetooth LE and ANT checker results to one status. Enabled BTLE returns USABLE at
 * once; otherwise ANT is checked, and supported ANT also returns USABLE. When neither is usable, a
 * disabled BTLE radio is reported ahead of missing ANT services.
 */
package com.ralrevio.connector.util;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.ant.ANTChecker;
import com.ralrevio.connector.util.btle.BTLEChecker;

public class WirelessChecker {

    private static final String LOG_TAG = "WirelessChecker";
    private static final Logger L = new Logger(LOG_TAG);

    public enum WirelessStatus {
        USABLE, NOT_ENABLED, MISSING_SERVICES, NOT_SUPPORTED;
    }

    public static WirelessStatus checkStatus(Context context) {

        // Stays NOT_SUPPORTED for BTLE results the first switch does not list, and is what gets
        // returned if a checker throws before status changes.
        WirelessStatus status = WirelessStatus.NOT_SUPPORTED;
        
        try {
            switch (BTLEChecker.checkStatus(context)) {
            case BTLE_ENABLED:
                // This is all we care about
                return WirelessStatus.USABLE;
            case BTLE_NOT_ENABLED:
                status = WirelessStatus.NOT_ENABLED;
                break;
            case BT_NOT_SUPPORTED:
            case BTLE_NOT_SUPPORTED:
                status = WirelessStatus.NOT_SUPPORTED;
            }
    
            switch (ANTChecker.checkStatus(context)) {
            case SUPPORTED:
                return WirelessStatus.USABLE;
            case MISSING_SERVICES:
                // MISSING_SERVICES replaces only NOT_SUPPORTED, so NOT_ENABLED from the BTLE step
                // is kept.
                if (WirelessStatus.NOT_SUPPORTED == status) {
                    status = WirelessStatus.MISSING_SERVICES;
                }
            default:
                break;
            }
        } catch (Exception e) {
            L.e("checkstatus failed", e);
        }
        return status;

    }

}
