/*
 * DFU service whose progress notifications target NotificationActivity.
 */
package com.qualario.jetblackpro.utils.sensor.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
