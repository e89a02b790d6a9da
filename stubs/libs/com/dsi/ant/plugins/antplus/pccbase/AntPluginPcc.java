// Stand-in for the ANT radio SDK class AntPluginPcc.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/**
 * Base of every plugin connection to one ANT+ device. Callbacks are posted on the main looper; after
 * releaseAccess nothing more is delivered except the CLOSED state of a device that was not dead.
 */
public abstract class AntPluginPcc {

    private static final String PLUGIN_PACKAGE_NAME = "com.dsi.ant.plugins.antplus";

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    protected final Handler handler = new Handler(Looper.getMainLooper());

    protected DeviceState deviceState = DeviceState.SEARCHING;

    private final IDeviceStateChangeReceiver stateChangeReceiver;

    protected AntPluginPcc() {
        this(null);
    }

    protected AntPluginPcc(IDeviceStateChangeReceiver stateChangeReceiver) {
        this.stateChangeReceiver = stateChangeReceiver;
    }

    /** Version name of the installed ANT+ plugin service, or null when it is not installed. */
    public static String getInstalledPluginsVersionString(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE_NAME, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The package the plugin connections depend on: the ANT+ plugin service. */
    public static String getMissingDependencyPackageName() {
        return PLUGIN_PACKAGE_NAME;
    }

    public DeviceState getCurrentDeviceState() {
        return deviceState;
    }

    /** Stops all delivery and reports CLOSED to the state receiver. */
    public void releaseAccess() {
        handler.removeCallbacksAndMessages(null);
        if (deviceState == DeviceState.CLOSED || deviceState == DeviceState.DEAD) return;
        deviceState = DeviceState.CLOSED;
        handler.post(() -> stateChangeReceiver.onDeviceStateChange(DeviceState.CLOSED));
    }

    protected abstract int getRequiredServiceVersionForBind();

    protected abstract Intent getServiceBindIntent();

    protected abstract void handlePluginEvent(Message message);

    protected abstract String getPluginPrintableName();
}
