/*
 * Base for helpers on the firmware control point. It only accepts the FIRMWARE_CONTROL_POINT
 * characteristic and leaves the upgrade protocol itself to subclasses. It supplies methods that
 * post download progress, flash progress and failures to firmware-upgrade listeners on the main
 * thread. The listener collection is fetched from the observer on each call rather than kept here.
 * postInterupt always posts, even when there are no listeners, and calls the observer's interupt
 * with success false.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;

public abstract class FCP_Helper extends ControlPointHelper {
    
	private static final Logger L = new Logger("FCP_Helper");
	
	/**
	 * Private main-thread handler that every notification and interrupt in this class is posted
	 * through.
	 */
	private final Handler mCallbackHandler = Handler.main(FCP_Helper.class.getSimpleName());

	public interface Observer extends ControlPointHelper.Observer {
		
		void interupt(boolean success, String reason);

		Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners();

	}
	/**
	 * Kept as the narrower Observer type, so getObserver can return it with its firmware-specific
	 * methods.
	 */
	final private Observer mFcpObserver;
	
	@Override
	protected Observer getObserver() {
		return mFcpObserver;
	}
	
	public FCP_Helper(Observer observer, BTLECharacteristic.Type type) {
		super(observer, type);
		mFcpObserver = observer;
		
		// The check runs only after the superclass constructor has already run with the given
		// type, because Java requires the super call first.
		if (!type.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
			throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
		}
	}
	
	protected void notifyFirmwareDownloadProgressChanged(final int fileprogress, final boolean complete) {
		// Only logs values divisible by 5 (for example 0, 5, 10), but listeners are still notified
		// for every value.
		if ((fileprogress % 5) == 0) {
			L.v("notifyFirmwareDownloadProgressChanged", fileprogress, complete);
		}
		
		// The collection is captured now and iterated later on the handler; whether that loop sees
		// later changes depends on what the observer returns.
		final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();
		if (listeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (FirmwareUpgrade.Listener listener : listeners) {
					listener.onFirmwareDownloadProgressChanged(fileprogress, complete);
				}
			}
		});
	}

	protected void notifyFirmwareFlashProgressChanged(final int flashprogress, final boolean complete) {
		if ((flashprogress % 5) == 0) {
			L.v("notifyFirmwareFlashProgressChanged", flashprogress, complete);
		}
		
		final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();
		if (listeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (FirmwareUpgrade.Listener listener : listeners) {
					listener.onFirmwareFlashProgressChanged(flashprogress, complete);
				}
			}
		});
	}

	protected void notifyFirmwareUpgradeFailed(final FirmwareUpgrade.FirmwareUpgradeResult errorType) {
		L.v("notifyFirmwareUpgradeFailed", errorType);
		
		final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();
		if (listeners.isEmpty())
			return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (FirmwareUpgrade.Listener listener : listeners) {
					listener.onFirmwareUpgradeFailed(errorType);
				}
			}
		});
	}

	protected void postInterupt(final String reason) {
		L.i("postInterupt queuing", reason);
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				L.i("postInterupt actioning", reason);
				mFcpObserver.interupt(false, reason);
			}
		});
	}

	// Interface FirmwareUpgrade ///////////////////////////////////////////////////////////////////
		
	public abstract FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion);
		
	@Override
	public abstract void processPacket(Packet p);

	public abstract boolean isFirmwareUpgradeInProgress();
	
	public abstract int getFirmwareDownloadProgess();
	
	public abstract int getFirmwareFlashProgess();
	
	public abstract FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult();
	
	public abstract void cancelFirmwareUpgrade();
	
	// Inteface CapabilityProvider /////////////////////////////////////////////////////////////////
	
	@Override
	protected abstract void onDeviceConnected();
	
	@Override
	protected abstract void onDeviceNotConnected();
	
}
