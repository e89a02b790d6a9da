/*
 * Base class for custom ANT+ profile clients that keep the AntPlusCommonPcc API but drive the
 * radio channel directly through an ANTChannelManagerDevice rather than through a plugin service.
 * Channel events arrive through one Parent callback. Data pages are sorted by page-number
 * category: common pages (battery, manufacturer, product) are decoded here and handed to receivers
 * stored under a shared lock, while device-specific pages go to the subclass. Acknowledged sends
 * report their outcome later through an ack callback that is mapped to CommandRequestResult. Call
 * start after construction to open the channel, and releaseAccess to stop it and clear handler
 * work.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.dsi.ant.message.Rssi;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelManagerDevice;
import com.ralrevio.connector.conn.stacks.ant.ANTDeviceTypeAnt;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.antplus.ANTPlusBatteryStatusPage;
import com.ralrevio.connector.pages.antplus.ANTPlusDataPageCategory;
import com.ralrevio.connector.pages.antplus.ANTPlusManufacturersInformationPage;
import com.ralrevio.connector.pages.antplus.ANTPlusProductInformationPage;

import java.math.BigDecimal;
import java.util.EnumSet;

public abstract class ANTCustomPcc extends AntPlusCommonPcc {

    /**
     * Outcome of an acknowledged send as seen by subclasses. It is a narrower set than the channel
     * manager's result.
     */
    public enum CommandRequestResult {
        SUCCESS,
        FAIL_NO_ACK,
        FAIL_BLOCKED,
        FAIL_EXISTING_ACK_PENDING,
        CANCELLED;

        /**
         * Folds FAIL_NOT_CONNECTED into FAIL_BLOCKED, so subclasses cannot tell the two apart. Any
         * other unmapped value logs an assertion with its name and is reported as CANCELLED.
         */
        private static CommandRequestResult fromSendAcknowledgedDataResult(ANTChannelManagerDevice.SendAcknowledgedDataResult sadr) {
            switch (sadr) {
                case SUCCESS:
                    return SUCCESS;
                case FAIL_NO_ACK:
                    return FAIL_NO_ACK;
                case FAIL_NOT_CONNECTED:
                case FAIL_BLOCKED:
                    return FAIL_BLOCKED;
                case FAIL_EXISTING_ACK_PENDING:
                    return FAIL_EXISTING_ACK_PENDING;
                case CANCELLED:
                    return CANCELLED;
                default:
                    Logger.assert_(sadr.name());
                    return CANCELLED;
            }
        }
    }

    /**
     * Guards access to the data receivers.
     */
    private class MustLock {
        IRssiReceiver rssiReceiver = null;
        IBatteryStatusReceiver batteryStatusReceiver = null;
        IManufacturerIdentificationReceiver manufacturerIdentificationReceiver = null;
        IProductInformationReceiver productInformationReceiver = null;
    }

    /**
     * Every read and write of a receiver field synchronizes on this object. A null field means no
     * subscriber, and events of that kind are dropped.
     */
    private final MustLock lock = new MustLock();

    private final Context mContext;

    private final ANTChannelManagerDevice mANTChannelManagerDevice;

    /**
     * Used to post RSSI and subclass callbacks so they run on this handler instead of inside the
     * channel manager's callback.
     */
    protected final Handler mHandler = new Handler("ANTCustomPcc");

    private final IDeviceStateChangeReceiver mDeviceStateChangeReceiver;

    /**
     * The single entry point for every event from the channel manager, because this is the object
     * passed to it in the constructor.
     */
    private final ANTChannelManagerDevice.Parent mANTChannelManagerDeviceParent = new ANTChannelManagerDevice.Parent() {

        @Override
        public void onAcknowledgedMessageBlocked(boolean blocked) {
            L().v("onAckBlockChanged", blocked);
            // Only the change to unblocked notifies subclasses. A change to blocked is just
            // logged.
            if (!blocked)
                onCanSendAcknowledgedData();
        }

        @Override
        public Context getContext() {
            return mContext;
        }

        @Override
        public void onANTDataPage(ANTDataPage page) {
            // The page number alone decides the category. Example: a common page number leads to
            // processCommonPage.
            ANTPlusDataPageCategory category = ANTPlusDataPageCategory.fromPageNumber(page.getPageNumber());
            L().v("onDataReceived", page, category);
            switch (category) {
                case BROADCAST_FIT:
                    // This hook is final and empty, so broadcast FIT pages, like
                    // manufacturer-specific pages below, have no effect.
                    processBroadcastFitPage(page);
                    break;
                case COMMON:
                    processCommonPage(page);
                    break;
                case DEVICE_TYPE_SPECIFIC:
                    processDeviceTypeSpecificPage(page);
                    break;
                case MANUFACTURER_SPECIFIC:
                    processManufacturerSpecificPage(page);
                    break;
            }
        }

        @Override
        public void onBurstDataReceived(byte[] data) {
        }

        @Override
        public void onRssiUpdate(final Rssi rssi) {

            // Only readings measured in dBm are forwarded. Other measurement types are dropped.
            if (rssi.getMeasurementType() != Rssi.RssiMeasurementType.DBM) {
                return;
            }

            // The value is copied into a final int so the posted task does not need the Rssi
            // object.
            final int rssiDbm = rssi.getRssiValue();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The receiver is read when the task runs, not when it was posted. A receiver
                    // changed in between decides whether, and to whom, the value goes.
                    synchronized (lock) {
                        if (lock.rssiReceiver != null)
                            lock.rssiReceiver.onRssiData(0, EnumSet.noneOf(EventFlag.class), rssiDbm);
                    }
                }
            });
        }

        @Override
        public void onDeviceStateChanged(DeviceState deviceState) {
            // Delivered synchronously on the caller's thread, unlike RSSI, which is posted.
            mDeviceStateChangeReceiver.onDeviceStateChange(deviceState);
        }
    };

    private ANTChannelManagerDevice.IAckCallback mAckCallback = new ANTChannelManagerDevice.IAckCallback() {
        @Override
        public void onAcknowledgedDataResultReceived(ANTChannelManagerDevice.SendAcknowledgedDataResult result) {
            L().v("onAcknowledgedDataResultReceived", result);
            // Converts the channel result before handing it to the subclass hook.
            CommandRequestResult commandResult = CommandRequestResult.fromSendAcknowledgedDataResult(result);
            onAcknowledgedDataRequestResult(commandResult);
        }
    };


    // ****************************************

    public ANTCustomPcc(final Context context, final ANTSensorConnectionParams connectionParams,
                               final IDeviceStateChangeReceiver deviceStateChangeReceiver,
                               final ANTChannelCfg antChannelCfg) {
        mContext = context;
        mDeviceStateChangeReceiver = deviceStateChangeReceiver;
        // The channel manager gets mANTChannelManagerDeviceParent, so every channel event is
        // routed through that anonymous class. Nothing happens on the channel until start.
        mANTChannelManagerDevice = new ANTChannelManagerDevice(antChannelCfg, connectionParams, mANTChannelManagerDeviceParent);
    }

    public void start() {
        L().i("start");
        mANTChannelManagerDevice.start();
    }

    // *************************************************

    public final ANTDeviceTypeAnt getAntPlusDeviceType() {
        // The ANT+ device type is derived from the sensor type code in the connection parameters,
        // not from anything the device reports.
        return ANTDeviceTypeAnt.fromCode(getDeviceTypeCode());
    }

    @Override
    public DeviceState getCurrentDeviceState() {
        return mANTChannelManagerDevice.getDeviceState();
    }

    public int getDeviceTypeCode() {
        return mANTChannelManagerDevice.getConnectionParams().getAntSensorType().getDeviceTypeCode();
    }

    @Override
    public void releaseAccess() {
        L().v("releaseAccess");
        // Stops the channel first, so no new events arrive, then clears work already queued on
        // mHandler.
        mANTChannelManagerDevice.stop();
        mHandler.removeCallbacksAndMessages(null);
    }

    public void sendAcknowledgedData(ANTDataPage page) {
        L().v("sendAcknowledgedData", page);
        // Returns immediately. The outcome arrives later through mAckCallback and then
        // onAcknowledgedDataRequestResult.
        mANTChannelManagerDevice.sendAcknowledgedData(page, mAckCallback);
    }

    @Override
    public final void subscribeBatteryStatusEvent(IBatteryStatusReceiver batteryStatusReceiver) {
        synchronized (lock) {
            // Replaces any earlier receiver. Passing null unsubscribes.
            lock.batteryStatusReceiver = batteryStatusReceiver;
        }
    }

    @Override
    public final void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver manufacturerIdentificationReceiver) {
        synchronized (lock) {
            lock.manufacturerIdentificationReceiver = manufacturerIdentificationReceiver;
        }
    }

    @Override
    public final void subscribeProductInformationEvent(IProductInformationReceiver productInformationReceiver) {
        synchronized (lock) {
            lock.productInformationReceiver = productInformationReceiver;
        }
    }

    @Override
    public final boolean subscribeRssiEvent(IRssiReceiver rssiReceiver) {
        synchronized (lock) {
            lock.rssiReceiver = rssiReceiver;
        }
        // Always reports success, since storing the receiver cannot fail.
        return true;
    }

    // *************************************************

    protected void onAcknowledgedDataRequestResult(CommandRequestResult result) {
        // Overridden by subclasses
    }

    /**
     * Called when acknowledged sending becomes unblocked. By default it does nothing.
     */
    protected void onCanSendAcknowledgedData() {
        // Overridden by subclasses
    }

    protected final void processBroadcastFitPage(ANTDataPage page) {
    }

    /**
     * Subclasses decode device-type-specific pages here. This is called on the channel manager's
     * callback, so they post their own deliveries.
     */
    protected abstract void processDeviceTypeSpecificPage(ANTDataPage page);

    protected final void processManufacturerSpecificPage(ANTDataPage page) {
    }

    protected void setBroadcast(byte[] broadcast) {
        // Hands the raw bytes to the channel manager unchanged.
        mANTChannelManagerDevice.setBroadcast(broadcast);
    }

    // *************************************************

    protected abstract Logger L();

    @Override
    protected int getRequiredServiceVersionForBind() {
        // Neutral values: this class reaches the device through ANTChannelManagerDevice, and the
        // shown code never binds a plugin service.
        return 0;
    }

    @Override
    protected Intent getServiceBindIntent() {
        return null;
    }

    @Override
    protected void handlePluginEvent(Message msg) {
        // Not used.
    }

    // *************************************************

    private void processCommonPage(ANTDataPage page) {

        // Maps the raw page number to the common page kind. The raw payload bytes are what the
        // page decoders below parse.
        final AntPlusCommonPcc.CommonDataPage commonDataPage = AntPlusCommonPcc.CommonDataPage.getValueFromInt(page.getPageNumber());

        final byte[] payload = page.getDataMessagePayload();

        // Only battery status, manufacturer identification and product information are delivered.
        // Other common pages are ignored.
        switch (commonDataPage) {
            case BATTERY_STATUS:
                synchronized (lock) {
                    // A page is decoded only when a receiver is subscribed. Delivery happens under
                    // the lock on the channel callback thread, not through mHandler.
                    if (lock.batteryStatusReceiver != null) {
                        final ANTPlusBatteryStatusPage battery_status_page = new ANTPlusBatteryStatusPage(payload);
                        lock.batteryStatusReceiver.onNewBatteryStatus(
                                0,
                                EnumSet.noneOf(EventFlag.class),
                                battery_status_page.getCumulativeOperatingTimeSeconds(),
                                BigDecimal.valueOf(battery_status_page.getBatteryVoltage()),
                                battery_status_page.getBatteryStatus(),
                                battery_status_page.getCumulativeOperatingTimeResolutionSeconds(),
                                battery_status_page.getNumberOfBatteries(),
                                battery_status_page.getIdentifier());
                    }
                }
                break;
            case MANUFACTURER_IDENTIFICATION:
                synchronized (lock) {
                    if (lock.manufacturerIdentificationReceiver != null) {
                        final ANTPlusManufacturersInformationPage manufacturers_information_page = new ANTPlusManufacturersInformationPage(payload);
                        lock.manufacturerIdentificationReceiver.onNewManufacturerIdentification(
                                0,
                                EnumSet.noneOf(EventFlag.class),
                                manufacturers_information_page.getHardwareRevision(),
                                manufacturers_information_page.getManufacturerId(),
                                manufacturers_information_page.getModelNumber());
                    }
                }
                break;
            case PRODUCT_INFORMATION:
                synchronized (lock) {
                    if (lock.productInformationReceiver != null) {
                        final ANTPlusProductInformationPage product_information_page = new ANTPlusProductInformationPage(payload);
                        lock.productInformationReceiver.onNewProductInformation(
                                0,
                                EnumSet.noneOf(EventFlag.class),
                                product_information_page.getSoftwareRevisionMain(),
                                product_information_page.getSoftwareRevisionSupplemental(),
                                product_information_page.getSerialNumber());
                    }
                }
                break;
        }
    }

}
