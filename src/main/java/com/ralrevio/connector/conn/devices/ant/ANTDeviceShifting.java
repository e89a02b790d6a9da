/*
 * Connects an ANT+ shifting sensor: the custom PCC delivers data pages to the Parent callback
 * field, and each shift system status page becomes a GearSelectionPacket holding front and rear
 * gear status, which is passed to processPacket. init registers the gear selection helper, and
 * requestAccess starts the PCC and then posts a SUCCESS access result with the PCC's current
 * device state to the main handler.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GearSelection.GearStatus;
import com.ralrevio.connector.capabilities.GearSelection.GearType;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPccShifting;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingDataPage;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingShiftSystemStatusDataPage;

public class ANTDeviceShifting extends ANTDeviceCustom {

    private final Logger logger;

    private final GearSelectionHelper mGearSelectionHelper;

    private final ANTCustomPccShifting mANTCustomPccShifting;

    private final ANTCustomPccShifting.Parent mANTCustomPccShiftingParent = new ANTCustomPccShifting.Parent() {
        @Override
        public void onNewDataPage(ANTPlusShiftingDataPage dataPage) {
            logger.v("onNewDataPage", dataPage);

            // SHIFT_SYSTEM_STATUS pages are processed and UNKNOWN pages are logged as errors; any
            // other page type is ignored without a log line.
            switch (dataPage.getPageType()) {
                case SHIFT_SYSTEM_STATUS:
                    onShiftSystemStatusPage((ANTPlusShiftingShiftSystemStatusDataPage) dataPage);
                    break;
                case UNKNOWN:
                    logger.e("onNewDataPage unexpected page", dataPage);
                    break;
            }
        }

        private void onShiftSystemStatusPage(ANTPlusShiftingShiftSystemStatusDataPage page) {
            logger.v("onShiftSystemStatusPage", page);

            GearStatus front = createGearStatus(page, GearType.FRONT);
            GearStatus rear = createGearStatus(page, GearType.REAR);

            // A packet goes out when at least one side is known, with null for the missing side;
            // for example, a page with a valid rear gear and no front gear gives a packet with a
            // null front and a rear status.
            if (front == null && rear == null) {
                logger.w("onShiftSystemStatusPage no front nor rear GearStatus");
            } else {
                processPacket(new GearSelectionPacket(front, rear));
            }
        }

        private GearStatus createGearStatus(ANTPlusShiftingShiftSystemStatusDataPage page,
                                            GearType type) {
            final int totalNumberOfGears = page.getTotalNumberOfGears(type);
            final int currentGear = page.getCurrentGear(type);

            // A current gear of -1 or a total of zero marks that side as unknown and gives null; a
            // page with current gear 3 of 11 on the rear gives GearStatus(REAR, 3, 11).
            if (currentGear == -1 || totalNumberOfGears == 0) {
                logger.i("createGearStatus current gear unknown/error");
                return null;
            }

            return new GearStatus(type, currentGear, totalNumberOfGears);
        }
    };

    protected ANTDeviceShifting(Context context, ANTSensorConnectionParams antSensorConnectionParams, BaseDevice.Observer observer) {
        super(context, antSensorConnectionParams, observer);
        logger = new Logger("ANTDeviceShifting:" + antSensorConnectionParams.getDeviceNumber());
        mGearSelectionHelper = new GearSelectionHelper(getHelperObserver());
        // The PCC receives the base class's device state receiver and this Parent, so state
        // changes reach the base class and pages reach onNewDataPage.
        mANTCustomPccShifting = new ANTCustomPccShifting(context, antSensorConnectionParams, mDeviceStateChangeReceiver, mANTCustomPccShiftingParent);
    }

    @Override
    protected Logger L() {
        return logger;
    }

    @Override
    public void init() {
        super.init();
        registerHelper(mGearSelectionHelper);
    }

    @Override
    protected void requestAccess(Context context) {
        logger.i("requestAccess");

        mANTCustomPccShifting.start();

        // The result is always SUCCESS with the PCC's device state at that moment, delivered
        // through the main handler and not inside requestAccess.
        com.ralrevio.common.threading.Handler.main("").post(new Runnable() {
            @Override
            public void run() {
                DeviceState state = mANTCustomPccShifting.getCurrentDeviceState();
                RequestAccessResult result = RequestAccessResult.SUCCESS;
                onRequestAccessResult(mANTCustomPccShifting, result, state);
            }
        });
    }
}
