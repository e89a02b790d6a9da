/*
 * Wraps the DFU library to start a firmware update in DfuService, then pause, resume or cancel it
 * with local broadcasts; progress listeners are registered per context. start() returns early
 * while a DfuService is running, so this class never launches a second update alongside one in
 * progress.
 */
package com.qualario.jetblackpro.utils.sensor.dfu;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuControl {

    public enum INSTALLING_STATE {
        DEVICE_CONNECTING,
        STARTING,
        ENABLING,
        VALIDATING,
        DISCONNECTING,
        COMPLETED,
        ABORTED,
        PROGRESS_CHANGED,
        ERROR
    }

    public void registerListener(DfuProgressListener listener, Context ctx) {
        DfuServiceListenerHelper.registerProgressListener(ctx, listener);
    }

    public void unRegisterListener(DfuProgressListener listener, Context ctx) {
        DfuServiceListenerHelper.unregisterProgressListener(ctx, listener);
    }

    public void start(String deviceAddress, String deviceName, Uri fileUri, String fileStreamUri, Context ctx) {
        if (isCreated(ctx))
            return;

        // Keeps the bond, does not force DFU mode, and enables packet receipt notifications only
        // below Android M, passing 12 as the notification value; the firmware comes from the zip
        // named by fileUri or fileStreamUri.
        final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress)
                .setDeviceName(deviceName)
                .setKeepBond(true)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        starter.setZip(fileUri, fileStreamUri);

        starter.start(ctx, DfuService.class);
    }

    public void pause(Context ctx) {
        // Action codes sent to the service: pause 0, resume 1, cancel 2.
        handleService(0, ctx);
    }

    public void resume(Context ctx) {
        handleService(1, ctx);
    }

    public void cancel(Context ctx) {
        handleService(2, ctx);
    }

    private void handleService(int action, Context ctx) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ctx);
        // The action and extra names must match the strings the DFU service listens for; a local
        // broadcast reaches only receivers inside this app.
        final Intent pauseAction = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
        pauseAction.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", action);
        broadcastManager.sendBroadcast(pauseAction);
    }

    public boolean isCreated(Context ctx) {
        final ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry, and the match is by DfuService's class name.
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
