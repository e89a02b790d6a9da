/*
 * Turns adapter state broadcasts into enum values: populateFilter subscribes to the one action
 * when start runs, and onReceive maps the new and previous state extras before calling the
 * subclass hook.
 */
package com.ralrevio.common.intents;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports the Bluetooth adapter's state changes (BluetoothAdapter.ACTION_STATE_CHANGED).
 */
public abstract class BluetoothIntentListener extends GlobalIntentListener {

	public enum BtleState {
		DISABLED,
		ENABLING,
		ENABLED,
		DISABLING;

		/**
		 * From a BluetoothAdapter STATE_* value; null for any other value.
		 */
		static BtleState fromAdapterState(int state) {
			switch (state) {
			case BluetoothAdapter.STATE_OFF: return DISABLED;
			case BluetoothAdapter.STATE_TURNING_ON: return ENABLING;
			case BluetoothAdapter.STATE_ON: return ENABLED;
			case BluetoothAdapter.STATE_TURNING_OFF: return DISABLING;
			default: return null;
			}
		}
	}

	/**
	 * oldState is null when the broadcast carries no known previous state.
	 */
	protected abstract void onBtleStateChanged(BtleState newState, BtleState oldState);

	@Override
	protected void onReceive(String action, Intent intent) {
		// A missing extra reads as -1, which maps to null like any other unrecognised value.
		BtleState newState = BtleState.fromAdapterState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
		BtleState oldState = BtleState.fromAdapterState(intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1));
		// Broadcasts whose new state is absent or unknown are dropped; a null previous state is
		// still passed on.
		if (newState != null) {
			onBtleStateChanged(newState, oldState);
		}
	}

	@Override
	protected void populateFilter(IntentFilter intentFilter) {
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	}

}
