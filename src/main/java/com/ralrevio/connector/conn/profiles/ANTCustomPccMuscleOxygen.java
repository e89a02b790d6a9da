/*
 * ANT+ muscle oxygen client. It opens the channel with the muscle oxygen configuration, decodes
 * device-specific pages into ANTPlusMuscleOxygenDataPage objects, and relays them to a Parent
 * together with acknowledged-send results and notices that sending is unblocked. Each Parent call
 * is posted to the inherited mHandler, so the Parent runs on that handler in arrival order rather
 * than inside the channel callback.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenDataPage;

public class ANTCustomPccMuscleOxygen extends ANTCustomPcc {

    private final static Logger logger = new Logger("ANTCustomPccMuscleOxygen");

    @Override
    protected Logger L() {
        return logger;
    }

    /**
     * Receives data pages, the send-unblocked notice and acknowledged-send outcomes. Every method
     * is called through mHandler.
     */
    public interface Parent {

        void onNewDataPage(final ANTPlusMuscleOxygenDataPage muscleOxygenDataPage);

        void onCanSendAcknowledgedData();

        void onAcknowledgedDataRequestResult(CommandRequestResult result);
    }

    private final Parent mParent;

    public ANTCustomPccMuscleOxygen(
            final Context context,
            final ANTSensorConnectionParams connectionParams,
            final IDeviceStateChangeReceiver deviceStateChangeReceiver,
            final Parent parent) {
        // Fixes the channel configuration to CHANNEL_CONFIG_MOXY. Callers supply only the
        // connection parameters.
        super(context, connectionParams, deviceStateChangeReceiver, ANTChannelCfg.CHANNEL_CONFIG_MOXY);
        mParent = parent;
    }

    // ********************************************************************************************

    @Override
    protected void processDeviceTypeSpecificPage(ANTDataPage page) {
        final ANTPlusMuscleOxygenDataPage muscleOxygenDataPage = ANTPlusMuscleOxygenDataPage.Factory.create(page.getDataMessagePayload());
        // The factory returns null for payloads it cannot decode. Such pages are dropped without
        // logging.
        if (muscleOxygenDataPage == null)
            return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mParent.onNewDataPage(muscleOxygenDataPage);
            }
        });
    }

    @Override
    protected void onAcknowledgedDataRequestResult(final CommandRequestResult result) {
        L().v("onAcknowledgedDataRequestResult", result);
        // Posted rather than called directly, so the Parent sees the result on mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mParent.onAcknowledgedDataRequestResult(result);
            }
        });
    }

    @Override
    protected void onCanSendAcknowledgedData() {
        L().v("onCanSendAcknowledgedData");
        // Posted like the other callbacks, keeping every Parent notification on one handler and in
        // order.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mParent.onCanSendAcknowledgedData();
            }
        });
    }

    @Override
    protected String getPluginPrintableName() {
        return "ANT+ Muscle Oxygen";
    }

}
