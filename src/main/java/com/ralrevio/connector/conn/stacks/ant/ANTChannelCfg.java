/*
 * Immutable set of settings for one ANT channel: network, radio frequency, device type, message
 * period and channel type. The three shared constants are all bidirectional slave channels on the
 * same radio frequency. They differ in network, device type and message period, and a caller picks
 * one to hand to a channel manager.
 */
package com.ralrevio.connector.conn.stacks.ant;

import com.dsi.ant.message.ChannelType;

public class ANTChannelCfg {

    public static final int MESSAGE_PERIOD_SHIM = 8198;

    public static final int RADIO_FREQUENCY_ANT = 57;

    public static final int MESSAGE_PERIOD_ANT = 8192;

    /**
     * Takes its device type from getRawDeviceType, while the two ANT+ configs below use getCode.
     */
    public static final ANTChannelCfg CHANNEL_CONFIG_SHIM = new ANTChannelCfg(ANTNetworkType.SHIMANO,
            RADIO_FREQUENCY_ANT, ANTDeviceTypeShim.DI2.getRawDeviceType(), MESSAGE_PERIOD_SHIM,
            ChannelType.BIDIRECTIONAL_SLAVE);

    public static final ANTChannelCfg CHANNEL_CONFIG_MOXY = new ANTChannelCfg(ANTNetworkType.ANT_PLUS,
            RADIO_FREQUENCY_ANT, ANTDeviceTypeAnt.MUSCLE_OXYGEN.getCode(), MESSAGE_PERIOD_ANT,
            ChannelType.BIDIRECTIONAL_SLAVE);

    public static final ANTChannelCfg CHANNEL_CONFIG_SHIFTING = new ANTChannelCfg(ANTNetworkType.ANT_PLUS,
            RADIO_FREQUENCY_ANT, ANTDeviceTypeAnt.SHIFTING.getCode(), MESSAGE_PERIOD_ANT,
            ChannelType.BIDIRECTIONAL_SLAVE);

    // =============================================================================================================
    // Instance
    // =============================================================================================================

    private final ANTNetworkType mANTNetworkType;

    private final int mFrequency;

    private final int mDeviceType;

    private final int mMessagePeriod;

    private final ChannelType mChannelType;

    /**
     * Values are stored exactly as given, with no range or null checks.
     */
    public ANTChannelCfg(ANTNetworkType antNetworkType, int frequency, int deviceType, int msgPeriod,
                         ChannelType ChannelType) {
        mANTNetworkType = antNetworkType;
        mFrequency = frequency;
        mDeviceType = deviceType;
        mMessagePeriod = msgPeriod;
        mChannelType = ChannelType;
    }

    public ANTNetworkType getANTNetworkType() {
        return mANTNetworkType;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public int getMessagePeriod() {
        return mMessagePeriod;
    }

    public ChannelType getChannelType() {
        return mChannelType;
    }

}
