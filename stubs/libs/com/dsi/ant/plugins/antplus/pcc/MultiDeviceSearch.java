// Stand-in for the ANT radio SDK class MultiDeviceSearch.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumSet;

/** Search for devices of the given types; the stand-in radio has one fitness-equipment trainer in range. */
public class MultiDeviceSearch {

    public enum RssiSupport {UNAVAILABLE}

    public interface SearchCallbacks {
        void onSearchStarted(RssiSupport rssiSupport);

        void onDeviceFound(MultiDeviceSearchResult deviceFound);

        void onSearchStopped(RequestAccessResult reason);
    }

    public interface RssiCallback {
    }

    public static class MultiDeviceSearchResult {
        private final DeviceType deviceType;
        private final int deviceNumber;
        private final String displayName;

        private MultiDeviceSearchResult(DeviceType deviceType, int deviceNumber, String displayName) {
            this.deviceType = deviceType;
            this.deviceNumber = deviceNumber;
            this.displayName = displayName;
        }

        public DeviceType getAntDeviceType() {
            return deviceType;
        }

        public int getAntDeviceNumber() {
            return deviceNumber;
        }

        public String getDeviceDisplayName() {
            return displayName;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Starts the search at once; the callbacks come on the main looper until close. */
    public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, SearchCallbacks callbacks,
            RssiCallback rssiCallback) {
        handler.post(() -> callbacks.onSearchStarted(RssiSupport.UNAVAILABLE));
        // Only a FITNESS_EQUIPMENT search finds anything, and always the same fixed trainer; the
        // real search reports each device of the requested types that the radio actually hears.
        if (deviceTypes.contains(DeviceType.FITNESS_EQUIPMENT)) {
            handler.post(() -> callbacks.onDeviceFound(new MultiDeviceSearchResult(DeviceType.FITNESS_EQUIPMENT,
                    AntPlusFitnessEquipmentPcc.TRAINER_DEVICE_NUMBER, AntPlusFitnessEquipmentPcc.TRAINER_NAME)));
        }
    }

    public void close() {
        handler.removeCallbacksAndMessages(null);
    }
}
