/*
 * Reports whether Bluetooth Low Energy is available and switched on, turns the radio on or off,
 * and lists bonded or GATT-connected devices. checkStatus uses the default adapter directly, while
 * the other methods reach the adapter through the BluetoothManager system service. Failures in
 * checkStatus, enable and disable are absorbed into a fallback result instead of being thrown.
 */
package com.ralrevio.connector.util.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BTLEChecker {

	/**
	 * isSupported is true for both BTLE_ENABLED and BTLE_NOT_ENABLED, so callers can tell "turn it
	 * on" apart from "cannot use it".
	 */
	public enum BTLEStatus {
		BT_NOT_SUPPORTED, // no bt Radio
		BTLE_ENABLED, // BTLE is supported and enabled
		BTLE_NOT_ENABLED, // BTLE is supported and not enabled
		BTLE_NOT_SUPPORTED; // device does not support BTLE

		public boolean isEnabled() {
			return this == BTLE_ENABLED;
		}

		public boolean isNotEnabled() {
			return this == BTLE_NOT_ENABLED;
		}

		public boolean isSupported() {
			return this == BTLE_ENABLED || this == BTLE_NOT_ENABLED;
		}
	}

	/**
	 * Checks whether a Bluetooth adapter is present, then whether the device has
	 * the Bluetooth Low Energy feature.
	 * <p>
	 * Lastly checks whether the adapter is enabled.
	 * 
	 * @return {@link BTLEStatus}
	 */
	public static BTLEStatus checkStatus(Context context) {
		// The checks run in order. No adapter gives BT_NOT_SUPPORTED, and an adapter without the
		// LE feature gives BTLE_NOT_SUPPORTED. Otherwise, the adapter's enabled flag chooses
		// between the two supported values.
		try {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null) {
				return BTLEStatus.BT_NOT_SUPPORTED;
			}
	
			PackageManager packageManager = context.getPackageManager();
	
			if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
	
				boolean enabled = bluetoothAdapter.isEnabled();
	
				if (enabled)
					return BTLEStatus.BTLE_ENABLED;
				else
					return BTLEStatus.BTLE_NOT_ENABLED;
			} else {
				return BTLEStatus.BTLE_NOT_SUPPORTED;
			}
		} catch (Exception e) {
			
		}
		// Reached only when a check threw; that failure is reported as BTLE_NOT_SUPPORTED.
		return BTLEStatus.BTLE_NOT_SUPPORTED;
	}

	/**
	 * Disables the Bluetooth radio.
	 */
	public static boolean disable(Context context) {
		try {
			BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
			// Returns the platform's answer on whether the state change was started. Any
			// exception, such as a missing manager or adapter, results in false.
			return bluetoothAdapter.disable();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Enables the Bluetooth radio.
	 */
	public static boolean enable(Context context) {
		try {
			BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
			return bluetoothAdapter.enable();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static BluetoothAdapter getBluetoothAdapter(Context context) {
		return getBluetoothManager(context).getAdapter();
	}

	public static BluetoothManager getBluetoothManager(Context context) {
		return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	public static Set<BluetoothDevice> getBondedDevices(Context context, boolean filterConnected) {
		if (filterConnected)
		{
			// With filtering, the result is the intersection of bonded devices and devices
			// connected over the GATT profile. For example, bonded {A, B} and connected {B, C}
			// gives {B}.
			Set<BluetoothDevice> btPairedAndConnectedDevices = new HashSet<BluetoothDevice>();
			
			Set<BluetoothDevice> bondedDevices = getBluetoothAdapter(context).getBondedDevices();
			
			Set<BluetoothDevice> connectedDevices = getConnectedDevices(context);
			
			for (BluetoothDevice connectedDevice : connectedDevices) {
				if (bondedDevices.contains(connectedDevice))
				{
					btPairedAndConnectedDevices.add(connectedDevice);
				}
			}
			
			return btPairedAndConnectedDevices;
		}
		else
		{
			return getBluetoothAdapter(context).getBondedDevices();
		}
	}	
	
	public static Set<BluetoothDevice> getConnectedDevices(Context context) {
		
		// When the adapter is off, an empty set is returned without asking the manager for
		// connections.
		if (isEnabled(context))
		{
			Set<BluetoothDevice> connectedGattServerDevicesSet = new HashSet<BluetoothDevice>();
			List<BluetoothDevice> connectedGattServerDevices = getBluetoothManager(context).getConnectedDevices(BluetoothProfile.GATT);
			for (BluetoothDevice bluetoothDevice : connectedGattServerDevices) {
				connectedGattServerDevicesSet.add(bluetoothDevice);
			}
			
			return connectedGattServerDevicesSet;
		}
		else
		{
			return new HashSet<BluetoothDevice>();
		}
	}

	public static boolean isEnabled(Context context) {
		return getBluetoothAdapter(context).isEnabled();
	}
}
