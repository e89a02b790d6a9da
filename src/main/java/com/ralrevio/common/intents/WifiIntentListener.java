/*
 * Holds two code-mapped enums and no listener logic; each constant carries the int exchanged with
 * a device, and fromCode reverses the mapping by scanning values() and returning null when nothing
 * matches.
 */
package com.ralrevio.common.intents;

import android.net.wifi.WifiManager;

/**
 * Wi-Fi states as exchanged in codes with other devices.
 */
public class WifiIntentListener {

	/**
	 * The adapter state; codes are WifiManager's WIFI_STATE_* values.
	 */
	public enum WifiState {
		DISABLING(WifiManager.WIFI_STATE_DISABLING),
		DISABLED(WifiManager.WIFI_STATE_DISABLED),
		ENABLING(WifiManager.WIFI_STATE_ENABLING),
		ENABLED(WifiManager.WIFI_STATE_ENABLED),
		UNKNOWN(WifiManager.WIFI_STATE_UNKNOWN);

		private final int code;

		WifiState(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Null for an unknown code.
		 */
		public static WifiState fromCode(int code) {
			// Example: fromCode(WifiManager.WIFI_STATE_ENABLED) returns ENABLED; a code matching
			// no constant falls through to null.
			for (WifiState state : values()) {
				if (state.code == code) {
					return state;
				}
			}
			return null;
		}
	}

	/**
	 * The network connection state; codes follow the order of android.net.NetworkInfo.State.
	 */
	public enum WifiConnectionState {
		/**
		 * Codes are written out rather than taken from ordinal(), so reordering or adding
		 * constants leaves the codes unchanged.
		 */
		CONNECTING(0),
		CONNECTED(1),
		SUSPENDED(2),
		DISCONNECTING(3),
		DISCONNECTED(4),
		UNKNOWN(5);

		private final int code;

		WifiConnectionState(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Only CONNECTED counts; CONNECTING and SUSPENDED both report false.
		 */
		public boolean connected() {
			return this == CONNECTED;
		}

		/**
		 * Null for an unknown code.
		 */
		public static WifiConnectionState fromCode(int code) {
			for (WifiConnectionState state : values()) {
				if (state.code == code) {
					return state;
				}
			}
			return null;
		}
	}

}
