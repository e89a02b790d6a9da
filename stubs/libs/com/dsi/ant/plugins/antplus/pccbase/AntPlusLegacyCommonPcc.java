// Stand-in for the ANT radio SDK class AntPlusLegacyCommonPcc.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/** Plugin connection to a device of an older profile, which sends the legacy common pages. */
public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {

    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID,
                int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion,
                int softwareVersion, int modelNumber);
    }

    public abstract void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver);

    public abstract void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver);

    public abstract boolean subscribeRssiEvent(AntPlusCommonPcc.IRssiReceiver receiver);
}
