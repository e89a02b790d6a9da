// Stand-in for the ANT radio SDK class LibConfig.
package com.dsi.ant.message;

/** Which extended data the adapter appends to received data messages. */
public class LibConfig {

    private boolean channelIdOutput;
    private boolean rssiOutput;

    public void setEnableChannelIdOutput(boolean enable) {
        channelIdOutput = enable;
    }

    public void setEnableRssiOutput(boolean enable) {
        rssiOutput = enable;
    }

    @Override
    public String toString() {
        return "LibConfig(channelId=" + channelIdOutput + ", rssi=" + rssiOutput + ")";
    }
}
