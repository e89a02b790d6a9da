/*
 * Subscribes one RSSI receiver to either a current or a legacy ANT+ plugin connection. The
 * receiver forwards a signal strength to the subclass's onRssi only when it differs from the
 * previous reading. Unlike the battery and device-info receivers, it subscribes without any
 * capability check.
 */
package com.ralrevio.connector.conn.devices.ant;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.ralrevio.common.log.Logger;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A wrapper around AntPlusCommonPcc and AntPlusLegacyCommonPcc rssi callbacks.
 */
public abstract class ANTReceiverRssi {

	private final AntPlusCommonPcc.IRssiReceiver mRssiReceiver = new AntPlusCommonPcc.IRssiReceiver() {

		// Starts at 0, so a first reading of 0 is not forwarded; getAndSet swaps values
		// atomically, so each callback compares against exactly the value it replaced.
		final AtomicInteger lastRssi = new AtomicInteger(0);

		@Override
		public void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int signalStrength) {

			int prevRssi = lastRssi.getAndSet(signalStrength);
			// Repeats are suppressed: readings -60, -60, -58 result in onRssi(-60) and then
			// onRssi(-58).
			if (prevRssi != signalStrength) {
				L().v("<< PCC onRssiData", signalStrength);
				onRssi(signalStrength);
			}
		}
	};

	void registerForRssiUpdates(AntPluginPcc antPluginPcc) {
		// The same receiver instance serves both connection kinds, so lastRssi is shared by every
		// connection registered on this object.
		if (antPluginPcc instanceof AntPlusCommonPcc) {
			AntPlusCommonPcc commonPcc = (AntPlusCommonPcc) antPluginPcc;

			L().d(">> PCC AntPlusCommonPcc subscribeRssiEvent ");
			commonPcc.subscribeRssiEvent(mRssiReceiver);

		} else if (antPluginPcc instanceof AntPlusLegacyCommonPcc) {
			AntPlusLegacyCommonPcc lcommonPcc = (AntPlusLegacyCommonPcc) antPluginPcc;

			L().d(">> PCC AntPlusLegacyCommonPcc subscribeRssiEvent");
			lcommonPcc.subscribeRssiEvent(mRssiReceiver);
		} else {
			L().e("registerForRssiUpdates unexpected class", antPluginPcc.getClass().getSimpleName());
		}
	}

	protected abstract Logger L();

	protected abstract void onRssi(int signalStrength);

}
