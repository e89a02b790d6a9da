/*
 * Routes read and write requests from concrete helpers to the BLE device supplied by the observer.
 * It uses a default characteristic fixed at construction unless the caller names another. Every
 * overload funnels into one of two methods, executeReadCommand(characteristic) and the
 * four-argument executeWriteCommand, and both check the base class's enabled flag first. When the
 * helper is disabled nothing is queued and QUEUE_DISABLED is returned; otherwise the device's
 * queue result is returned unchanged.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;

/** A {@link CharacteristicHelper} that sends commands to a {@link BTLECharacteristic.Type}. */
public abstract class ControlPointHelper extends CharacteristicHelper {

    private static final Logger L = new Logger("ControlPointHelper");

    public interface Observer extends CharacteristicHelper.Observer {

        /** @return the maximum size for the data */
        int getMaxPacketSize();

        /** @return the BLE device */
        BTLEDevice getBtleDevice();

    }

    /**
     * Default target for the overloads that take no characteristic; it is final, so it cannot
     * change after construction.
     */
    private final BTLECharacteristic.Type mCharacteristic;

    public ControlPointHelper(Observer observer, BTLECharacteristic.Type characteristic) {
        super(observer);
        mCharacteristic = characteristic;
    }

    /**
     * The cast holds because the only constructor requires a ControlPointHelper.Observer.
     */
    protected ControlPointHelper.Observer getCpObserver() {
        return (ControlPointHelper.Observer) getObserver();
    }

    protected BTLEQueueResult executeReadCommand() {
        return executeReadCommand(mCharacteristic);
    }

    protected BTLEQueueResult executeReadCommand(BTLECharacteristic.Type characteristic) {
        if (isEnabled()) {
            // The device is fetched from the observer on every call rather than cached, so each
            // request goes to whatever device the observer returns at that moment.
            return getCpObserver().getBtleDevice().queueRead(characteristic);
        } else {
            L.i("executeReadCommand cannot send, helper is disabled");
            return BTLEQueueResult.QUEUE_DISABLED;
        }
    }

    protected BTLEQueueResult executeWriteCommand(BTLECharacteristic.Type characteristic, byte byteData,
            Packet.Type packetType) {
        // Overloads without numWrites pass 0, and the value is handed unchanged to queueWrite.
        return executeWriteCommand(characteristic, byteData, packetType, 0);
    }

    protected BTLEQueueResult executeWriteCommand(BTLECharacteristic.Type characteristic, byte byteData,
            Packet.Type packetType, int numWrites) {
        // A single byte is wrapped in a one-element array so every write shares the byte-array
        // path.
        return executeWriteCommand(characteristic, new byte[] { byteData }, packetType, numWrites);
    }

    protected BTLEQueueResult executeWriteCommand(BTLECharacteristic.Type characteristic, byte[] data,
            Packet.Type packetType) {
        return executeWriteCommand(characteristic, data, packetType, 0);
    }

    protected BTLEQueueResult executeWriteCommand(BTLECharacteristic.Type characteristic, byte[] data,
            Packet.Type packetType, int numWrites) {
        // The enabled flag is read at call time; when it is false the device is never touched and
        // only a log line is produced.
        if (isEnabled()) {
            return getCpObserver().getBtleDevice().queueWrite(characteristic, data, packetType, numWrites);
        } else {
            L.i("executeWriteCommand cannot send, helper is disabled");
            return BTLEQueueResult.QUEUE_DISABLED;
        }
    }

    protected BTLEQueueResult executeWriteCommand(byte byteData, Packet.Type packetType) {
        return executeWriteCommand(mCharacteristic, byteData, packetType, 0);
    }

    protected BTLEQueueResult executeWriteCommand(byte byteData, Packet.Type packetType, int numWrites) {
        return executeWriteCommand(mCharacteristic, byteData, packetType, numWrites);
    }

    protected BTLEQueueResult executeWriteCommand(byte[] data, Packet.Type packetType) {
        return executeWriteCommand(mCharacteristic, data, packetType);
    }

    protected BTLEQueueResult executeWriteCommand(byte[] data, Packet.Type packetType, int numWrites) {
        return executeWriteCommand(mCharacteristic, data, packetType, numWrites);
    }

    /** @return the type of the characteristic that this interacts with */
    public BTLECharacteristic.Type getCharacteristic() {
        return mCharacteristic;
    }
}
