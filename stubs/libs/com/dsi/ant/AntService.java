// Stand-in for the ANT radio SDK class AntService.
package com.dsi.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dsi.ant.adapter.AntAdapterProvider;
import com.dsi.ant.channel.AntChannelProvider;

/** The ANT radio service app; once installed, a bind connects on the main thread's next turn. */
public class AntService {

    private static final String SERVICE_PACKAGE_NAME = "com.dsi.ant.service.socket";

    /**
     * The binder is ignored.
     */
    public AntService(IBinder binder) {
    }

    /** Version name of the installed ANT radio service, or null when it is not installed. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(SERVICE_PACKAGE_NAME, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** False when the ANT radio service is not installed. */
    public static boolean bindService(Context context, ServiceConnection connection) {
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // No real bind takes place: the connection gets a plain Binder on the main looper's next
        // turn and is never told of a disconnect.
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(
                new ComponentName(SERVICE_PACKAGE_NAME, AntService.class.getName()), new Binder()));
        return true;
    }

    public AntChannelProvider getChannelProvider() {
        return new AntChannelProvider();
    }

    public AntAdapterProvider getAdapterProvider() {
        return new AntAdapterProvider();
    }
}
