/*
 * Tracks tap counters from TXMAC and MAM packets and publishes an accumulated tap total for each
 * tap type. processPacket sends each counter to processPacketData, which keeps one
 * CodedValueAccumulator per tap type in a lock-guarded holder. The first counter for a type only
 * creates the accumulator and registers the DeviceTap capability. Each later counter for which
 * registerValue returns true produces a DeviceTapData, which is cached and posted to listeners.
 * resetDeviceTapData resets the accumulator, drops the cached data and posts a reset notice.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.DeviceTap;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class DT_Helper extends CharacteristicHelper implements DeviceTap {
	
	private static final String TAG = DT_Helper.class.getSimpleName();
	private static final Logger L = new Logger(TAG);
	
	/**
	 * Copy-on-write set, so a posted Runnable can iterate it while other threads add or remove
	 * listeners without the loop failing.
	 */
	private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();
	
    private static class DeviceTapData extends CapabilityData implements Data {
        
    	private final TapType tapType;
    	private final long    accumulatedTaps;

		public DeviceTapData(TimeInstant timeInstant, TapType tapType, long accumulatedTaps) {
			super(timeInstant);
			this.tapType = tapType;
			this.accumulatedTaps = accumulatedTaps;
		} 

		@Override
		public TapType getTapType() {
			return tapType;
		}

		@Override
		public long getAccumulatedTaps() {
			return accumulatedTaps;
		}

		@Override
		public String toString() {
			return "DeviceTapData [tapType=" + tapType + ", accumulatedTaps=" + accumulatedTaps + "]";
		}
    }

	/**
	 * Both maps are read and written only while synchronized on mMustLock: datas holds the latest
	 * published data per tap type, tapCounters the accumulator behind it.
	 */
	private static class MustLock {
		final Map<TapType, Data> datas = new HashMap<TapType, Data>();
		final Map<TapType, CodedValueAccumulator> tapCounters = new HashMap<TapType, CodedValueAccumulator>();
	}
	private final MustLock mMustLock = new MustLock();
	
    public DT_Helper(Observer observer) {
    	super(observer);
	}

	// Interface DeviceTap /////////////////////////////////////////////////////////////////////////
	
	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}
	
	@Override
	public Data getDeviceTapData(TapType tapType) {
		synchronized (mMustLock) {
			// Null until a second counter for this type has been accepted, and again after a
			// reset.
			return mMustLock.datas.get(tapType);
		}
	}

	@Override
	public void resetDeviceTapData(final TapType tapType) {
    	L.i("resetDeviceTapData", tapType);
    	
		synchronized (mMustLock) {
			CodedValueAccumulator codedValueAccumulator = mMustLock.tapCounters.get(tapType);
			// With no accumulator nothing is reset, but the reset notice below is still posted to
			// listeners.
			if (codedValueAccumulator != null) {
				codedValueAccumulator.reset();
				mMustLock.datas.remove(tapType);
			} else {
		    	L.w("resetDeviceTapData", tapType, "accumulator not found");
			}
		}
		
		if (mListeners.isEmpty())
			return;
		
		// Posted after the lock is released, so listener code runs on the callback handler without
		// holding mMustLock.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onDeviceTapDataReset(tapType);
				}
			}
		});
	}

	// Interface CharacteristicHelper //////////////////////////////////////////////////////////////
	
	@Override
	protected void clearListeners() {
		mListeners.clear();
	}
	
	// Others //////////////////////////////////////////////////////////////////////////////////////
	
	private void processPacketData(final TapType tapType, long count, long msSinceRef) {
		synchronized (mMustLock) {
			CodedValueAccumulator cva = mMustLock.tapCounters.get(tapType);
			if (cva == null) {
        		// Passed to the accumulator as the maximum value of the raw counter.
        		final long MAX_TAP_COUNTER = 0xffL;
        		// The first sample only seeds the accumulator with the raw count and its time, and
        		// produces no data.
        		cva = new CodedValueAccumulator(count, msSinceRef, MAX_TAP_COUNTER);
        		mMustLock.tapCounters.put(tapType, cva);
        		
        		registerCapability(Capability.CapabilityType.DeviceTap);
        		
			} else if (cva.registerValue(count, msSinceRef)) {
				// The timestamp comes from the packet's millisecond value, not from the time of
				// arrival.
				final Data cd = new DeviceTapData(TimeInstant.fromMillisecondsSinceRef(msSinceRef), tapType, cva.getAccumulatedValue());
				mMustLock.datas.put(tapType, cd);
				notifyDeviceTapData(cd);
			}
		}
	}
	
	@Override
	public void processPacket(Packet p) {
		switch (p.getType()) {
		case TXMAC_Packet: {
			TXMAC_Packet txmacPacket = (TXMAC_Packet) p;
			if (txmacPacket.hasTapCount()) {
				// Both packet kinds map to DOUBLE, so their counters feed the same accumulator and
				// the same cached data.
				TapType tapType = TapType.DOUBLE;
				processPacketData(tapType, txmacPacket.getTapCount(), txmacPacket.getTimeMs());
			}
			break;
		}
		case MAM_Packet: {
			MAM_Packet mamPacket = (MAM_Packet) p;
			if (mamPacket.hasTapDetectEventCounter()) {
				TapType tapType = TapType.DOUBLE;
				processPacketData(tapType, mamPacket.getTapDetectEventCounter(), mamPacket.getTimeMs());
			}
			break;
		}
		default: break;
		}
	}
	
	private void notifyDeviceTapData(final Data data) {
		L.v("notifyDeviceTapData", data);
		
		if (mListeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onDeviceTapData(data);
				}
			}
		});
	}
}
