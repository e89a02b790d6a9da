// Stand-in for the ANT radio SDK class IAntAdapterEventHandler.
package com.dsi.ant.channel;

import com.dsi.ant.message.LibConfig;

/** Receives adapter-wide events. */
public interface IAntAdapterEventHandler {

    void onBackgroundScanStateChange(BackgroundScanState backgroundScanState);

    void onBurstStateChange(BurstState burstState);

    void onEventBufferSettingsChange(EventBufferSettings eventBufferSettings);

    void onLibConfigChange(LibConfig libConfig);
}
