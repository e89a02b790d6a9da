/*
 * Turns running-motion sensor packets into per-interval running metrics and, when a speed source
 * is set, a smoothness score. MAM running packets are rebuilt as TXMAC packets, so both kinds pass
 * through process_TXMAC_Packet. That method diffs each packet against the previous one over
 * wrapping counters, stores the result and posts it to listeners on mCallbackHandler. It then
 * calls process_smoothness, which pairs the result with the latest speed sample. All mutable state
 * sits in one MustLock object guarded by synchronizing on it, and the first packet after
 * construction or reset only seeds the device-time accumulator.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.RunMotion;
import com.ralrevio.connector.capabilities.RunSmoothness;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_RunningInfo;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

public class MAM_Helper extends CharacteristicHelper implements RunMotion, RunSmoothness {

	private static final Logger L = new Logger("MAM_Helper");

	/**
	 * Used only to start the internal GpsConnector when smoothness is enabled without a custom
	 * speed provider.
	 */
	private final Context mContext;

	public MAM_Helper(Context context, Observer observer) {
		super(observer);
		mContext = context;
	}

	/**
	 * Maximum time difference between {@link RunMotion.Data} and {@link SpeedProvider.Data} allowed
	 * when calculating smoothness.
	 * <p>
	 * <code>run.getTime() - speed.getTime() <= MAX_TIMEDELTA_MS</code>
	 */
	private static final long MAX_TIMEDELTA_MS = 10 * 1000L;

	/**
	 * Every read and write of the fields below happens inside synchronized (ML), so packet
	 * processing and smoothness configuration see consistent state.
	 */
	private final MustLock ML = new MustLock();

	/**
	 * Copy-on-write sets let a posted runnable iterate while listeners are added or removed, and
	 * adding the same listener twice has no effect.
	 */
	private final CopyOnWriteArraySet<RunMotion.Listener> mRunMotionListeners = new CopyOnWriteArraySet<>();

	private final CopyOnWriteArraySet<RunSmoothness.Listener> mRunSmoothnessListeners = new CopyOnWriteArraySet<>();

	@Override
	public void addListener(RunMotion.Listener listener) {
		mRunMotionListeners.add(listener);
	}

	@Override
	public void addListener(RunSmoothness.Listener listener) {
		mRunSmoothnessListeners.add(listener);
	}

	@Override
	public void disableSmoothness() {
		L.i("disableSmoothness");
		// Stops an internal GpsConnector before the reference is dropped; clearing the provider
		// makes process_smoothness return early and isSmoothnessEnables report false.
		releaseSpeedProvider();
		synchronized (ML) {
			ML.speedProvider = null;
			ML.speedProviderInternal = false;
		}
	}

	@Override
	public void enableSmoothness() {
		synchronized (ML) {
			// An internal provider that is already running is kept; a custom provider, or none, is
			// replaced by a fresh internal one.
			if ((ML.speedProvider != null) && ML.speedProviderInternal) {
				L.i("enableSmoothness internal gpsSpeedProvider already setup");
				return; // Nothing to do
			}
			// Calling the overload while holding ML is fine because Java monitors are reentrant.
			enableSmoothness(null);
		}
	}

	@Override
	public void enableSmoothness(SpeedProvider speedProvider) {
		L.i("enableSmoothness", (speedProvider != null) ? "custom" : "internal");
		synchronized (ML) {
			// Stops a previously started internal GpsConnector so it is not left running once
			// replaced; a custom provider is not stopped here.
			releaseSpeedProvider();
			if (speedProvider == null) {
				GpsConnector gpsConnector = new GpsConnector();
				gpsConnector.start(mContext);
				ML.speedProvider = gpsConnector;
				ML.speedProviderInternal = true;
			} else {
				ML.speedProvider = speedProvider;
				ML.speedProviderInternal = false;
			}
		}
	}

	@Override
	public RunMotion.Data getRunMotionData() {
		// Null until a second packet has been processed since construction or the last reset.
		synchronized (ML) {
			return ML.runMotionData;
		}
	}

	@Override
	public RunSmoothness.Data getRunSmoothnessData() {
		synchronized (ML) {
			return ML.runSmoothnessData;
		}
	}

	@Override
	public boolean isSmoothnessEnables() {
		synchronized (ML) {
			return ML.speedProvider != null;
		}
	}

	@Override
	public void processPacket(Packet packet) {
		// Packet types other than TXMAC and MAM are ignored.
		switch (packet.getType()) {
		case TXMAC_Packet:
			process_TXMAC_Packet((TXMAC_Packet) packet);
			break;
		case MAM_Packet:
			process_MAM_Packet((MAM_Packet) packet);
			break;
		default:
			break;
		}
	}

	@Override
	public void removeListener(RunMotion.Listener listener) {
		mRunMotionListeners.remove(listener);
	}

	@Override
	public void removeListener(RunSmoothness.Listener listener) {
		mRunSmoothnessListeners.remove(listener);
	}

	@Override
	public void resetRunMotionData() {
		synchronized (ML) {
			// Clearing lastPacket makes the next packet re-seed the accumulator instead of
			// producing a delta, and the step total restarts from zero; runSmoothnessData is left
			// as it was.
			ML.accumMotionCount = 0;
			ML.deviceTimeAccumulator = null;
			ML.lastPacket = null;
			ML.runMotionData = null;
		}

		if (mRunMotionListeners.isEmpty())
			return;

		// Listeners are called on the handler's thread, not on the caller's thread.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunMotion.Listener listener : mRunMotionListeners) {
					listener.onRunMotionDataReset();
				}
			}
		});
	}

	/**
	 * Notify listeners that new {@link RunMotion.Data} is available.
	 */
	private void notifyRunMotionData(final RunMotion.Data runMotionData) {
		if (mRunMotionListeners.isEmpty())
			return;

		// The data is captured in a final parameter, so listeners receive the snapshot taken at
		// notification time even if ML.runMotionData changes before the runnable runs.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunMotion.Listener listener : mRunMotionListeners) {
					listener.onRunMotionData(runMotionData);
				}
			}
		});
	}

	/**
	 * Notify listeners that new {@link RunSmoothness.Data} is available.
	 */
	private void notifyRunSmoothnessData(final RunSmoothness.Data runSmoothnessData) {
		if (mRunSmoothnessListeners.isEmpty())
			return;

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSmoothness.Listener listener : mRunSmoothnessListeners) {
					listener.onRunSmoothnessData(runSmoothnessData);
				}
			}
		});
	}

	/**
	 * Handle MAM Packets.
	 */
	private void process_MAM_Packet(MAM_Packet mamPacket) {
		ActivityType activityType = mamPacket.getActivityType();

		// Only RUNNING packets produce data; every other activity type is dropped.
		switch (activityType) {
		case RUNNING:
			process_MAM_Packet_Running(mamPacket);
			break;
		default:
			break;
		}
	}

	/**
	 * Handle MAM Packets which contain Running specific information.
	 */
	private void process_MAM_Packet_Running(MAM_Packet mamPacket) {
		// A packet rejected here does not become lastPacket, so the next accepted packet's deltas
		// span across it.
		if (!mamPacket.hasMotionCountInfo()) {
			L.e("process_MAM_Packet_Running no motion count info");
			return;
		}

		MAM_RunningInfo runningInfo = (MAM_RunningInfo) mamPacket.getActivityInfo();

		if (!runningInfo.hasAccumJerk()) {
			L.e("process_MAM_Packet_Running no jerk info");
			return;
		}

		long timeMs = mamPacket.getTimeMs();
		int accumJerkx = runningInfo.getAccumSquaredJerkX();
		int accumJerky = runningInfo.getAccumSquaredJerkY();
		int accumJerkz = runningInfo.getAccumSquaredJerkZ();
		int motionCount = mamPacket.getMotionCount();
		int motionCountTime = mamPacket.getLastMotionEventTime_1024s();

		Integer accumGroundContact = (runningInfo.hasAccumGroundContactTimeMs()) ? runningInfo.getAccumGroundContactTimeMs() : null;
		Integer accumVerticalOsc = (runningInfo.hasAccumVerticalOscillation()) ? runningInfo.getAccumVerticalOscillationMm() : null;
		// Cadence is never taken from MAM packets, so the rebuilt TXMAC packet has no rpm value.
		Integer accumRpm = null;

		// Rebuilding as TXMAC lets MAM and TXMAC packets share one delta path and one lastPacket
		// baseline, so a mixed stream is diffed consistently.
		TXMAC_Packet txmacPacket = new TXMAC_Packet(timeMs, accumJerkx, accumJerky, accumJerkz, motionCount, motionCountTime,
				accumGroundContact, accumRpm, accumVerticalOsc);

		process_TXMAC_Packet(txmacPacket);
	}

	/**
	 * If both RunMotion.Data & SpeedProvider.Data are available calculate and notify
	 */
	private void process_smoothness() {

		synchronized (ML) {

			if (ML.runMotionData == null) {
				L.w("process_smoothness cannot calculate smoothness, no runMotionData");
				return;
			}

			if (ML.speedProvider == null)
				return; // Smoothness not enabled

			// Speed is sampled only when new motion data arrives, so a speed update alone never
			// triggers a smoothness calculation.
			SpeedProvider.Data speedData = ML.speedProvider.getSpeedData();

			if (speedData == null) {
				L.w("process_smoothness cannot calculate smoothness, no speedData");
				return;
			}

			TimeInstant runTime = ML.runMotionData.getTime();
			TimeInstant speedTime = speedData.getTime();
			TimePeriod timeDelta = TimePeriod.between(runTime, speedTime);

			// Pairs more than 10 s apart are rejected, because speed that is much older or newer
			// than the motion sample would not describe the same stride.
			if (timeDelta.asMilliseconds() > MAX_TIMEDELTA_MS) {
				L.w("process_smoothness cannot calculate smoothness, runMotionData & speedData are too far apart. run=", runTime.asMs(),
						"speedData=", speedTime.asMs(), "delta=", timeDelta);
				return;
			}

			// Motion powers are -1.0 when the interval contained no steps; whatever the calculator
			// returns in that case only counts if it is positive.
			double smoothness = RunSmoothnessCalculator.calculateSmoothness(ML.runMotionData.getMotionPowerX(), ML.runMotionData.getMotionPowerY(),
					ML.runMotionData.getMotionPowerZ(), speedData.getSpeed().asMetersPerSecond());
			// Non-positive results are neither stored nor announced, so the previous
			// runSmoothnessData stays current.
			if (smoothness > 0) {
				int color = RunSmoothnessCalculator.colorForSmoothness(smoothness);
				ML.runSmoothnessData = new RunSmoothnessData(runTime, smoothness, color, ML.runMotionData);
				notifyRunSmoothnessData(ML.runSmoothnessData);
			}

		}
	}

	/**
	 * Handle TXMAC Packet.
	 */
	private void process_TXMAC_Packet(TXMAC_Packet txmacPacket) {

		// The whole update runs under the lock, including the nested process_smoothness call,
		// which re-enters the same monitor.
		synchronized (ML) {

			final long timeMs = txmacPacket.getTimeMs();

			// lastPacket is null only for the first packet since construction or
			// resetRunMotionData.
			if (ML.lastPacket != null) {

				// The accumulator is fed the packet's event time together with its receive time,
				// and its last device-time delta drives the cadence below.
				ML.deviceTimeAccumulator.updateTimestamp(txmacPacket.getMotionCountTime1024(), timeMs);
				TimeInstant motionDeviceTime = TimeInstant.fromMs(ML.deviceTimeAccumulator.getCurrentDeviceTimeMs());

				// The step counter is 8-bit, so masking handles wrap-around: a count going from
				// 250 to 4 yields (4 - 250) & 0xFF = 10 steps.
				final int motionCountDelta = UINT8_WRAPPED_SUBTRACT(txmacPacket.getMotionCount(), ML.lastPacket.getMotionCount());

				// The jerk accumulators are 24-bit: going from 0xFFFFF0 to 0x000010 gives a delta
				// of 0x20.
				final int ma_x_delta = UINT24_WRAPPED_SUBTRACT(txmacPacket.getMa_x(), ML.lastPacket.getMa_x());
				final int ma_y_delta = UINT24_WRAPPED_SUBTRACT(txmacPacket.getMa_y(), ML.lastPacket.getMa_y());
				final int ma_z_delta = UINT24_WRAPPED_SUBTRACT(txmacPacket.getMa_z(), ML.lastPacket.getMa_z());

				ML.accumMotionCount += motionCountDelta;

				double motionDeviceTimeDeltaMs = ML.deviceTimeAccumulator.getLastDeviceTimeDeltaMs();

				final Rate stepRate;
				// A zero or negative device-time delta gives Rate.ZERO instead of dividing by zero
				// or producing a negative cadence.
				if (motionDeviceTimeDeltaMs > 0) {
					// Steps per minute: 3 steps over 1500 ms of device time gives 3 * 60000 / 1500
					// = 120.
					double cadenceRpm = ((double) motionCountDelta) * 60 * 1000 / motionDeviceTimeDeltaMs;
					stepRate = Rate.fromEventsPerMinute(cadenceRpm);
				} else {
					stepRate = Rate.ZERO;
				}

				final double motionPowerX;
				final double motionPowerY;
				final double motionPowerZ;

				// Each motion power is the accumulated jerk per step in this interval, and -1.0
				// marks an interval with no steps.
				if (motionCountDelta > 0) {
					motionPowerX = ma_x_delta / (double) motionCountDelta;
					motionPowerY = ma_y_delta / (double) motionCountDelta;
					motionPowerZ = ma_z_delta / (double) motionCountDelta;
				} else {
					motionPowerX = -1.0;
					motionPowerY = -1.0;
					motionPowerZ = -1.0;
				}

				final TimePeriod avgGroundContactTime;

				// Both packets must carry ground contact, so a MAM packet without it yields null.
				// With 16-bit wrap, 65500 to 300 gives 336 ms, which over 2 steps is 168 ms; the
				// cast to long truncates any fraction.
				if ((motionCountDelta > 0) && txmacPacket.hasGct() && ML.lastPacket.hasGct()) {
					int accumGroundContactDelta = UINT16_WRAPPED_SUBTRACT(txmacPacket.getGctMs(), ML.lastPacket.getGctMs());
					long avgGroundContactTimeMs = (long) (accumGroundContactDelta / (double) motionCountDelta);
					avgGroundContactTime = TimePeriod.fromMilliseconds(avgGroundContactTimeMs);
				} else {
					avgGroundContactTime = null;
				}

				final Distance avgVerticalOscillation;

				if ((motionCountDelta > 0) && txmacPacket.hasVerticalOsc() && ML.lastPacket.hasVerticalOsc()) {
					final int accumVerticalOscillationDelta = UINT16_WRAPPED_SUBTRACT(txmacPacket.getVerticalOsc(), ML.lastPacket.getVerticalOsc());
					// Unlike ground contact time, the per-step average keeps its fractional
					// millimetres.
					final double avgVerticalOscillationMm = accumVerticalOscillationDelta / (double) motionCountDelta;
					avgVerticalOscillation = Distance.fromMillimeters(avgVerticalOscillationMm);
				} else {
					avgVerticalOscillation = null;
				}

				// This is the packet's receive time, whereas motionDeviceTime comes from the
				// accumulator's device clock.
				TimeInstant time = TimeInstant.fromMs(timeMs);
				ML.runMotionData = new RunMotionData(time, motionDeviceTime, ML.accumMotionCount, stepRate, motionPowerX, motionPowerY, motionPowerZ,
						avgGroundContactTime, avgVerticalOscillation);

				// Both capabilities are registered on every computed update, not only the first
				// one.
				registerCapability(Capability.CapabilityType.RunMotion);
				registerCapability(Capability.CapabilityType.RunSmoothness);

				// Motion listeners are posted before smoothness is computed, so their notification
				// is queued first.
				notifyRunMotionData(ML.runMotionData);
				process_smoothness();

			} else {
				// First time - initialize deviceTimeAccumulator
				ML.deviceTimeAccumulator = new WFTimestamp3(64000, 1024, "MAM_Helper");
				ML.deviceTimeAccumulator.updateTimestamp(txmacPacket.getMotionCountTime1024(), timeMs);
			}

			// Stored in both branches, so each packet becomes the baseline for the next delta.
			ML.lastPacket = txmacPacket;
		}
	}

	private void releaseSpeedProvider() {
		synchronized (ML) {
			// Only a provider this class created is stopped. The reference is left in place, so
			// callers that need it cleared set the fields themselves.
			if ((ML.speedProvider != null) && ML.speedProviderInternal) {
				GpsConnector gpsConnector = (GpsConnector) ML.speedProvider;
				gpsConnector.stop();
			}
		}
	}

	@Override
	protected void clearListeners() {
		mRunMotionListeners.clear();
		mRunSmoothnessListeners.clear();
		// Tearing down listeners also stops any internal GPS connection.
		releaseSpeedProvider();
	}

	/**
	 * The collection of all data that should be treated as potentially not thread-safe.
	 * <p>
	 * If there are more than 1 member contained here you probably want to use a single {@link MustLock} object rather than
	 * multiple individual ones.
	 */
	private final class MustLock {
		/**
		 * Null until the first packet arrives, and reset to null by resetRunMotionData.
		 */
		WFTimestamp3 deviceTimeAccumulator;
		TXMAC_Packet lastPacket;
		RunMotion.Data runMotionData;
		RunSmoothness.Data runSmoothnessData;
		SpeedProvider speedProvider;
		/**
		 * True only while speedProvider is a GpsConnector created by enableSmoothness, which is
		 * what lets releaseSpeedProvider cast and stop it.
		 */
		boolean speedProviderInternal;
		/**
		 * The running step total since the last reset, built by summing the wrapped 8-bit deltas.
		 */
		int accumMotionCount;
	}

	/**
	 * RunMotion Data.
	 */
	private static class RunMotionData extends CapabilityData implements RunMotion.Data {

		/**
		 * This immutable snapshot can be handed to listeners on another thread. Its motion powers
		 * are -1.0 for intervals without steps, and ground contact and vertical oscillation are
		 * null when either packet lacked them.
		 */
		private final TimeInstant mMotionDeviceTime;

		private final long mMotionCount;

		private final Rate mStepRate;

		private final double mMotionPowerX;
		private final double mMotionPowerY;
		private final double mMotionPowerZ;

		private final TimePeriod mAvgGroundContactTime;

		private final Distance mAvgVerticalOscillation;

		public RunMotionData(TimeInstant time, TimeInstant motionDeviceTime, long motionCount, Rate stepRate, double motionPowerX,
				double motionPowerY, double motionPowerZ, TimePeriod avgGroundContactTime, Distance avgVerticalOscillation) {
			super(time);
			mMotionDeviceTime = motionDeviceTime;
			mMotionCount = motionCount;
			mStepRate = stepRate;
			mMotionPowerX = motionPowerX;
			mMotionPowerY = motionPowerY;
			mMotionPowerZ = motionPowerZ;
			mAvgGroundContactTime = avgGroundContactTime;
			mAvgVerticalOscillation = avgVerticalOscillation;
		}

		@Override
		public TimePeriod getAvgGroundContactTime() {
			return mAvgGroundContactTime;
		}

		@Override
		public Distance getAvgVerticalOscillation() {
			return mAvgVerticalOscillation;
		}

		@Override
		public long getMotionCount() {
			return mMotionCount;
		}

		@Override
		public TimeInstant getMotionDeviceTime() {
			return mMotionDeviceTime;
		}

		@Override
		public double getMotionPowerX() {
			return mMotionPowerX;
		}

		@Override
		public double getMotionPowerY() {
			return mMotionPowerY;
		}

		@Override
		public double getMotionPowerZ() {
			return mMotionPowerZ;
		}

		@Override
		public Rate getStepRate() {
			return mStepRate;
		}

		@Override
		public String toString() {
			return "RunMotionData [" + "gct=" + mAvgGroundContactTime + " vertOcs=" + mAvgVerticalOscillation + " devTime=" + mMotionDeviceTime
					+ " motionCount=" + mMotionCount + " x=" + mMotionPowerX + " y=" + mMotionPowerY + " z=" + mMotionPowerZ + " stepRate=" + mStepRate
					+ "]";
		}

	}

	/**
	 * RunSmoothness Data.
	 */
	private static class RunSmoothnessData extends CapabilityData implements RunSmoothness.Data {

		/**
		 * The RunMotion data is kept with the smoothness value, so listeners can see which motion
		 * sample the score came from.
		 */
		private final double smoothness;
		private final int color;
		private final RunMotion.Data runMotionData;

		public RunSmoothnessData(TimeInstant time, double smoothness, int color, RunMotion.Data runMotionData) {
			super(time);
			this.smoothness = smoothness;
			this.color = color;
			this.runMotionData = runMotionData;
		}

		@Override
		public double getSmoothness() {
			return this.smoothness;
		}

		@Override
		public int getColor() {
			return this.color;
		}

		@Override
		public RunMotion.Data getRunMotionData() {
			return runMotionData;
		}

		@Override
		public String toString() {
			return "RunSmoothnessData [smoothness=" + smoothness + ", color=" + color + "]";
		}

	}

	/**
	 * Wrap-around subtraction of unsigned counters.
	 */

	private static int UINT16_WRAPPED_SUBTRACT(int a, int b) {
		// Masking keeps the low 16 bits, so a negative difference becomes the counter's forward
		// distance: a = 5 and b = 65530 give 11.
		return (a - b) & 0x0000FFFF;
	}

	private static int UINT24_WRAPPED_SUBTRACT(int a, int b) {
		// The same wrap for 24-bit counters: the difference is taken modulo 0x1000000.
		return (a - b) & 0x00FFFFFF;
	}

	private static int UINT8_WRAPPED_SUBTRACT(int a, int b) {
		// The same wrap for 8-bit counters, giving results in 0 to 255; a drop of more than 255
		// steps between packets is not detectable.
		return (a - b) & 0x000000FF;
	}

}
