// Stand-in for the ANT radio SDK class AntChannelProvider.
package com.dsi.ant.channel;

import android.content.Context;

/** Hands out the raw channels of the ANT radio: the stand-in radio has no free channel. */
public class AntChannelProvider {

    public AntChannel acquireChannel(Context context, PredefinedNetwork desiredNetwork,
            Capabilities requiredCapabilities, Capabilities desiredCapabilities) throws ChannelNotAvailableException {
        // Always throws here, whereas the SDK hands out a free channel when the radio has one.
        throw new ChannelNotAvailableException(ChannelNotAvailableReason.ALL_CHANNELS_IN_USE, "No free channel");
    }
}
