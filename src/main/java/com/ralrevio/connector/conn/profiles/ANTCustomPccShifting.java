/*
 * ANT+ shifting client. It opens the channel with the shifting configuration, decodes each
 * device-specific page with ANTPlusShiftingDataPageFactory, and posts every decoded page to its
 * Parent on the inherited mHandler. Acknowledged-send results and unblock notices keep the base
 * class's empty default handling. Common pages such as battery status still go to receivers
 * subscribed through the base class.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingDataPage;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingDataPageFactory;

public class ANTCustomPccShifting extends ANTCustomPcc {

    private final static Logger logger = new Logger("ANTCustomPccShifting");

    @Override
    protected Logger L() {
        return logger;
    }

    public interface Parent {
        void onNewDataPage(final ANTPlusShiftingDataPage shiftingDataPage);
    }

    private final Parent mParent;

    public ANTCustomPccShifting(
            final Context context,
            final ANTSensorConnectionParams connectionParams,
            final IDeviceStateChangeReceiver deviceStateChangeReceiver,
            final Parent parent) {
        // Fixes the channel configuration to CHANNEL_CONFIG_SHIFTING.
        super(context, connectionParams, deviceStateChangeReceiver, ANTChannelCfg.CHANNEL_CONFIG_SHIFTING);
        mParent = parent;
    }

    // ********************************************************************************************

    @Override
    protected void processDeviceTypeSpecificPage(ANTDataPage page) {
        final ANTPlusShiftingDataPage shiftingDataPage = ANTPlusShiftingDataPageFactory.create(page.getDataMessagePayload());
        // A payload the factory cannot decode returns null. It is logged as an error and dropped,
        // so the Parent never receives null.
        if (shiftingDataPage == null) {
            logger.e("processDeviceTypeSpecificPage ANTPlusShiftingDataPageFactory.create() FAILED");
            return;
        }
        // Posted so the Parent runs on mHandler, not inside the channel callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mParent.onNewDataPage(shiftingDataPage);
            }
        });
    }

    @Override
    protected String getPluginPrintableName() {
        return "ANT+ Shifting";
    }

}
