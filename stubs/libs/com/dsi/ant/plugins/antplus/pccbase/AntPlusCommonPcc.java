// Stand-in for the ANT radio SDK class AntPlusCommonPcc.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Plugin connection to a device that sends the ANT+ common pages. Subscribing replaces the earlier
 * receiver of the same event; the subclass feeds the receivers from its device.
 */
public abstract class AntPlusCommonPcc extends AntPluginPcc {

    /** Page numbers of the common pages. */
    public enum CommonDataPage {
        MANUFACTURER_IDENTIFICATION(80), PRODUCT_INFORMATION(81), BATTERY_STATUS(82), UNRECOGNIZED(-1);

        private final int intValue;

        CommonDataPage(int intValue) {
            this.intValue = intValue;
        }

        /** Page numbers without a constant give UNRECOGNIZED. */
        public static CommonDataPage getValueFromInt(int intValue) {
            for (CommonDataPage page : values()) {
                if (page.intValue == intValue) return page;
            }
            return UNRECOGNIZED;
        }
    }

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
                BigDecimal batteryVoltage, BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution,
                int numberOfBatteries, int batteryIdentifier);
    }

    public interface IManufacturerIdentificationReceiver {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision,
                int manufacturerID, int modelNumber);
    }

    public interface IProductInformationReceiver {
        void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int mainSoftwareRevision,
                int supplementalSoftwareRevision, long serialNumber);
    }

    public interface IRssiReceiver {
        void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi);
    }

    public interface IManufacturerSpecificDataReceiver {
        void onNewManufacturerSpecificData(long estTimestamp, EnumSet<EventFlag> eventFlags, byte[] rawDataBytes);
    }

    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    protected IBatteryStatusReceiver batteryStatusReceiver;
    protected IManufacturerIdentificationReceiver manufacturerIdentificationReceiver;
    protected IProductInformationReceiver productInformationReceiver;

    protected AntPlusCommonPcc() {
    }

    protected AntPlusCommonPcc(IDeviceStateChangeReceiver stateChangeReceiver) {
        super(stateChangeReceiver);
    }

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
        batteryStatusReceiver = receiver;
    }

    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver) {
        manufacturerIdentificationReceiver = receiver;
    }

    public void subscribeProductInformationEvent(IProductInformationReceiver receiver) {
        productInformationReceiver = receiver;
    }

    /** No device in range of the stand-in radio sends manufacturer-specific pages. */
    public void subscribeManufacturerSpecificDataEvent(IManufacturerSpecificDataReceiver receiver) {
    }

    /** The stand-in radio measures no signal strength, so RSSI events are not supported. */
    public boolean subscribeRssiEvent(IRssiReceiver receiver) {
        // Always false, and the receiver is dropped; the real method keeps it and returns true
        // when the installed plugin service supports RSSI.
        return false;
    }
}
