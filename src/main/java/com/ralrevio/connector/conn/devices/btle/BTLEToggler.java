/*
 * Turns the Bluetooth adapter off and then back on, driven by adapter state broadcasts.
 * toggleOffOn registers a receiver, asks the adapter to disable and marks a toggle as running.
 * When the receiver sees STATE_OFF, it posts a re-enable after the configured delay. When it sees
 * STATE_ON, it clears the running flag and unregisters itself. The flag is guarded by a lock
 * object and makes a second toggle fail while one is running; delayed work goes through a handler
 * obtained from Handler.main.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.threading.Handler;

/**
 * Turn Bluetooth off and on
 */
public class BTLEToggler {

    private final Logger L;

    /**
     * Pause between seeing the adapter off and asking it to enable again.
     */
    private final int mToggleDelayMs;

    private Context mContext;

    private final Handler mHandler;

    /**
     * Ignores actions other than ACTION_STATE_CHANGED; a missing state extra reads as ERROR and
     * falls to the default branch.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        L.i("onReceive STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        L.i("onReceive STATE_OFF");
                        // The re-enable is only attempted if the adapter still reports disabled
                        // after the delay; otherwise it just logs. isToggling stays set until a
                        // STATE_ON broadcast is received.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothAdapter btAdapter = ((BluetoothManager) mContext.getSystemService(
                                        Context.BLUETOOTH_SERVICE)).getAdapter();
                                if (!btAdapter.isEnabled()) {
                                    if (btAdapter.enable()) {
                                        L.i("enabling bluetooth");
                                    } else {
                                        L.e("btAdapter.enable() return false");
                                    }
                                } else {
                                    L.e("Unexpected state after STATE_OFF delay");
                                }
                            }
                        }, mToggleDelayMs);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        L.i("onReceive STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        L.i("onReceive STATE_ON");
                        // Clearing the flag ends the toggle and lets the next toggleOffOn call
                        // proceed; the receiver is then removed so that later state changes are
                        // not handled.
                        synchronized (mMustLock) {
                            mMustLock.isToggling = false;
                        }
                        unregister();
                        break;
                    default:
                        L.e("onReceive UNKNWON_STATE", state);
                        break;
                }
            }
        }
    };

    /**
     * Lock object whose monitor guards isToggling; toggleOffOn and the STATE_ON branch of the
     * receiver both touch the flag only while holding it.
     */
    private class MustLock {

        boolean isToggling;

    }

    private final MustLock mMustLock = new MustLock();

    public BTLEToggler(Context context, int toggleDelayMs) {
        this(context, toggleDelayMs, "BTLEToggler");
    }

    public BTLEToggler(Context context, int toggleDelayMs, String logTag) {
        this.mContext = context;
        // The delayed re-enable and the deferred toggle in toggleOffOn(int) are both posted to
        // this handler.
        this.mHandler = Handler.main("BTLEToggler");
        this.mToggleDelayMs = toggleDelayMs;
        L = new Logger(logTag);

    }

    private void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    private void unregister() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so swallowing it lets this run after an earlier unregister.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // IGNORE so its safe for this to be called twice
        }
    }

    /**
     * Toggle Bluetooth off and on after the given delay
     */
    public void toggleOffOn(int delayMs) {
        L.i("toggle delay", delayMs);
        // Only defers the call; the boolean result of the toggle is discarded, so callers cannot
        // learn whether it started.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleOffOn();
            }
        }, delayMs);
    }

    /**
     * Disable Bluetooth. The BTAdapter will re-enable after a delay of mToggleDelayMs (configured in constructor). This method will not work whilst
     * Bluetooth is already disabled, in which case it will return false.
     *
     * @return true if Bluetooth is enabled and successfully asked to disable (false for any error)
     */
    public boolean toggleOffOn() {
        L.i("toggle");
        synchronized (mMustLock) {
            // Checked and set under the same lock, so two callers cannot both start a toggle.
            if (mMustLock.isToggling) {
                L.e("toggle called whilst already toggling");
                return false;
            }
            final BluetoothAdapter btAdapter = ((BluetoothManager) mContext.getSystemService(
                    Context.BLUETOOTH_SERVICE)).getAdapter();
            if (btAdapter.isEnabled()) {
                // Registered before disable, so the STATE_OFF broadcast cannot arrive before the
                // receiver is listening; it is unregistered again if disable is refused.
                register();
                if (btAdapter.disable()) {
                    L.i("toggle disabling bluetooth");
                    mMustLock.isToggling = true;
                    return true;
                } else {
                    L.e("toggle btAdapter.disable() returned false");
                    unregister();
                    return false;
                }
            } else {
                L.e("toggle called whilst BT is off");
                return false;
            }
        }
    }

}
