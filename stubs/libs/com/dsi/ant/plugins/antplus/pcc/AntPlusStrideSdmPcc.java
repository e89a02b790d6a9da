// Stand-in for the ANT radio SDK class AntPlusStrideSdmPcc.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Plugin connection to an ANT+ stride-based speed and distance sensor. No such sensor is in range of
 * the stand-in radio, so access is never granted and no instance exists.
 */
public abstract class AntPlusStrideSdmPcc extends AntPlusLegacyCommonPcc {

    public interface IStrideCountReceiver {
        void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal instantaneousCadence);
    }

    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface IDistanceReceiver {
        void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance);
    }

    /** The search for the sensor ends without a device; the result comes on the main looper. */
    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        // Always USER_CANCELLED with no connection and DEAD, without any search; the real method
        // searches through the ANT+ plugin service and returns a release handle, which this stub
        // does not.
        new Handler(Looper.getMainLooper()).post(
                () -> resultReceiver.onResultReceived(null, RequestAccessResult.USER_CANCELLED, DeviceState.DEAD));
    }

    public abstract void subscribeStrideCountEvent(IStrideCountReceiver receiver);

    public abstract void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver);

    public abstract void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver);

    public abstract void subscribeDistanceEvent(IDistanceReceiver receiver);
}
