/*
 * Forwards sensor and connector statistics as analytics events to a sender installed through
 * setSender. Until a sender is set, every event is dropped without error. Each reporting method
 * builds an action and a label from its arguments and calls send. send reads the sender under the
 * class lock, logs the event, adds a suffix to the action in debug builds, and always uses the
 * category "api".
 */
package com.ralrevio.connector.util.log;

import android.content.Context;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.conn.connections.params.ProductType;

/*
 * Helper class to track some sensor statistics 
 */
public abstract class GoogleAnalytics {

    private static final Logger L = new Logger("GoogleAnalytics");
    
    public interface IGoogleAnalyticsSender {
        
        public void sendEvent(String category, String action, String name, Long value);

    }
    
    private static IGoogleAnalyticsSender sSender;
    
    private static final String DEV_SUFFIX = "-dev";
    private static final String EVENT_CATEGORY = "api";
    
    /**
     * The sender is stored under the class lock, and send reads it through the synchronized
     * getter, so it sees the latest value. Passing null turns reporting off.
     */
    public static synchronized void setSender(IGoogleAnalyticsSender sender) {
        sSender = sender;
    }
    
    private static synchronized IGoogleAnalyticsSender getSender() {
        return sSender;
    }
    
    private static void send(Context context, String action, String name, Long value) {
        IGoogleAnalyticsSender sender = getSender();
        
        if (sender == null)
            return;
        
        L.v("send action=", action, "name=", name, "value=", value);
        
        // Debug builds report under a separate action name, for example "btConnected-dev", so
        // their events stay apart from release ones.
        String dev = AppEnv.isDebug(context) ? DEV_SUFFIX : "";
        sender.sendEvent(EVENT_CATEGORY, action + dev, name, value);
    }
    
    public static void btConnected(Context context, ProductType type) {
        send(context, "btConnected", type.name(), null);
    }

    public static void discoveredDevice(Context context, ProductType type) {
        send(context, "discoveredDevice", type.name(), null);
    }
    
    public static void spindownComplete(Context context, ProductType type, long etaTimeMs) {
        send(context, "spindownComplete", type.name(), etaTimeMs);
    }
    
    /**
     * The label is className.errorCode followed by each arg and a space. For example ("Conn",
     * "E1", 5, "x") gives "Conn.E1: 5 x". trim drops the trailing space, and with no args it also
     * drops the space after the colon.
     */
    public static void error(Context context, String className, String errorCode, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(className).append(".").append(errorCode).append(": ");
        for (Object arg : args)
            sb.append(arg).append(" ");
        String name = sb.toString().trim();
        
        send(context, "error", name, null);

        L.e("error", className, name);
    }
    
    public static void deviceError(Context context, ProductType type, HardwareConnectorEnums.SensorConnectionError err) {
        // Unlike the other methods, this label uses toString of err and type rather than name().
        send(context, "deviceError", err + " (" + type + ")", null);
    }

    
    public static void firmwareUpgradeResultDfu(Context context, ProductType type, 
                                             String result, int fromVersion, int toVersion) {
        // Packs both versions into one value, which can be read back when toVersion is below
        // 10000. For example, 12 to 13 gives 120013.
        long preDefinedValue = (fromVersion * 10000 + toVersion);
        
        send(context, "firmwareUpgradeResultDfu", result + " (" + type.name() + ")", preDefinedValue); 
    }

    public static void firmwareUpgradeResultCp(Context context, ProductType type, 
                                                          String result) {
        send(context, "firmwareUpgradeResultCp", result + " (" + type.name() + ")", null); 
    }
    
    public static void firmwareUpgradeTime(Context context, ProductType type, long etaTimeMs) {
        send(context, "firmwareUpgradeTime", type.name(), etaTimeMs);
    }

    public static void runCalibrationResult(Context context, RunCalibration.Result result) {
        send(context, "runCalibrationResult", result.name(), null);
    }

    public static void runCalibrationValue(Context context, double value) {
        // Value is expected to be a double that has a precision of two decimals.
        // For example, suppose the calibration results in a shiftMethod of -0.53.
        // You would send a value of 100 * shiftMethod and get a predefined value of -53.
        long preDefinedValue = (long)(100 * value);
        
        send(context, "runCalibrationValue", "shiftMethod", preDefinedValue);
    }
    
    public static void rflktLoadResult(Context context, ProductType type, Rflkt.LoadConfigResult result) {
        send(context, "rflktLoadResult", result + " (" + type.name() + ")", null);
    }
}
