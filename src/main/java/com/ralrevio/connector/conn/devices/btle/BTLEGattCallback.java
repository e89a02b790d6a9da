/*
 * Adapts Android's GATT callbacks into abstract hooks that a subclass implements, each run on one
 * dedicated handler thread started when the object is built. Each overridden callback first drops
 * the event if the gatt, or any characteristic, descriptor or UUID it needs, is null. It then
 * captures the values the hook needs and posts a runnable that calls the matching hook, so hooks
 * run one at a time, in post order, off the thread the platform calls back on. The only state
 * shared across threads is the maximum packet size, written when the MTU changes and readable at
 * any time; stop ends the handler thread.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralrevio.common.threading.HandlerThreadPoster;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Forwards GATT callbacks, with copied values, onto a dedicated handler thread
 */
abstract class BTLEGattCallback extends BluetoothGattCallback {

    /**
     * Started at construction, so hooks can be posted as soon as the platform calls back; every
     * hook runs on this single thread.
     */
    private final HandlerThreadPoster handlerThread = new HandlerThreadPoster("BTLEGattCallback").start();

    /**
     * Payload bytes per packet: the MTU minus the ATT header, as set in onMtuChanged. The initial
     * 20 is what that rule gives for an MTU of 23. It is atomic because it is written on the
     * callback thread and read through getMaxPacketSize from any thread.
     */
    private final AtomicInteger maxPacketSize = new AtomicInteger(20);

    protected abstract void onCharChanged(BluetoothGatt gatt, UUID charUuid, byte[] data);

    protected abstract void onCharRead(BluetoothGatt gatt, UUID charUuid, int statusCode,
                                       byte[] data);

    protected abstract void onCharWrite(BluetoothGatt gatt, UUID charUuid, int statusCode);

    protected abstract void onConnectionStateChanged(BluetoothGatt gatt, int statusCode, int newState);

    protected abstract void onDescripWrite(BluetoothGatt gatt, UUID charUuid,
                                           UUID descUuid, int statusCode);

    protected abstract void onRssiRead(BluetoothGatt gatt, int rssi, int statusCode);

    protected abstract void onServDiscovered(BluetoothGatt gatt, int statusCode);

    protected abstract void onMaxPacketSizeChanged(BluetoothGatt gatt, int maxPacketSize, int status);

    @Override
    public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        if (gatt == null) return;
        if (characteristic == null) return;
        final UUID charUuid = characteristic.getUuid();
        if (charUuid == null) return;
        final byte[] value = characteristic.getValue();
        // The copy is taken here, on the callback thread, so the posted hook sees this event's
        // bytes even if the characteristic's value is replaced before the runnable runs. A null
        // value becomes an empty array, so hooks never receive null data.
        final byte[] data = (value != null) ? Arrays.copyOf(value, value.length) : new byte[0];
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                onCharChanged(gatt, charUuid, data);
            }
        });
    }

    @Override
    public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                           final int statusCode) {
        if (gatt == null) return;
        if (characteristic == null) return;
        final UUID charUuid = characteristic.getUuid();
        if (charUuid == null) return;
        final byte[] value = characteristic.getValue();
        // Same rule as onCharacteristicChanged: a snapshot of the value, or an empty array for
        // null.
        final byte[] data = (value != null) ? Arrays.copyOf(value, value.length) : new byte[0];
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                onCharRead(gatt, charUuid, statusCode, data);
            }
        });
    }

    @Override
    public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                            final int statusCode) {
        if (gatt == null) return;
        if (characteristic == null) return;
        final UUID charUuid = characteristic.getUuid();
        if (charUuid == null) return;
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                onCharWrite(gatt, charUuid, statusCode);
            }
        });
    }

    @Override
    public final void onConnectionStateChange(final BluetoothGatt gatt, final int statusCode, final int newState) {
        if (gatt == null) return;
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                onConnectionStateChanged(gatt, statusCode, newState);
            }
        });

    }

    @Override
    public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
                                        final int statusCode) {
        if (gatt == null) return;
        if (descriptor == null) return;
        // The hook reports the owning characteristic's UUID alongside the descriptor's, so the
        // event is dropped if the descriptor has no characteristic.
        final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        if (characteristic == null) return;
        final UUID charUuid = characteristic.getUuid();
        if (charUuid == null) return;
        final UUID descUuid = descriptor.getUuid();
        if (descUuid == null) return;
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                onDescripWrite(gatt, charUuid, descUuid, statusCode);
            }
        });
    }

    @Override
    public final void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int statusCode) {
        if (gatt == null) return;
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                onRssiRead(gatt, rssi, statusCode);
            }
        });
    }

    @Override
    public final void onServicesDiscovered(final BluetoothGatt gatt, final int statusCode) {
        if (gatt == null) return;
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                onServDiscovered(gatt, statusCode);
            }
        });
    }

    @Override
    public final void onMtuChanged(final BluetoothGatt gatt, int mtu, final int status) {
        if (gatt == null) return;
        // Example: an MTU of 247 gives 244 payload bytes. The value is stored before the post and
        // whatever the status, so getMaxPacketSize reflects it even before the hook runs.
        final int maxPacketSize_ = mtu - 3; // 3 is the ATT header size
        maxPacketSize.set(maxPacketSize_);
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                onMaxPacketSizeChanged(gatt, maxPacketSize_, status);
            }
        });
    }

    /**
     * Stops the single handler thread that every hook is posted to.
     */
    public void stop() {
        handlerThread.stop();
    }

    /**
     * Returns 20 until an MTU change has been reported.
     */
    public int getMaxPacketSize() {
        return maxPacketSize.get();
    }

}
