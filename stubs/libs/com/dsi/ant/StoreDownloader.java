// Stand-in for the ANT radio SDK class StoreDownloader.
package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens the app store page of an ANT service app. */
public class StoreDownloader {

    public static void getAntRadioService(Context context) {
        openStorePage(context, "com.dsi.ant.service.socket");
    }

    public static void getAntUsbService(Context context) {
        openStorePage(context, "com.dsi.ant.usbservice");
    }

    private static void openStorePage(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
