/*
 * Turns each GearSelectionPacket into an immutable snapshot of the front and rear gear status,
 * keeps it as the latest value, and passes it to listeners; all other packet types are ignored.
 * The capability is registered for every such packet, before the data is stored. Listeners are
 * called directly on the thread running processPacket while the lock on the latest-data holder is
 * held, not posted to a callback handler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A CharacteristicHelper for the GearSelection Capability
 */
public class GearSelectionHelper extends CharacteristicHelper implements GearSelection {

    private static final Logger L = new Logger("GearSelectionHelper");

    private static class GearSelectionData extends CapabilityData implements Data {

        private final GearStatus mGearStatusFront;
        private final GearStatus mGearStatusRear;

        public GearSelectionData(TimeInstant t, GearStatus gearStatusFront, GearStatus gearStatusRear) {
            super(t);
            mGearStatusFront = gearStatusFront;
            mGearStatusRear = gearStatusRear;
        }

        @Override
        public GearStatus getStatus(GearType gearType) {
            // The result can be null when the packet carried no status for that side, so call
            // hasGearStatus first. Any GearType other than FRONT or REAR throws an AssertionError
            // here.
            switch (gearType) {
            case FRONT:
                return mGearStatusFront;
            case REAR:
                return mGearStatusRear;
            default:
                throw new AssertionError(gearType.name());
            }
        }

        @Override
        public boolean hasGearStatus(GearType gearType) {
            // For an unknown GearType this returns false, whereas getStatus throws.
            switch (gearType) {
            case FRONT:
                return mGearStatusFront != null;
            case REAR:
                return mGearStatusRear != null;
            default:
                return false;
            }
        }

        @Override
        public String toString() {
            return "GearSelectionData [front=" + mGearStatusFront + ", rear=" + mGearStatusRear + "]";
        }
    }

    private static class MustLock {
        Data data;
    }

    /** Latest gear selection data */
    private final MustLock ML = new MustLock();

    /** Receive gear selection data notifications */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    public GearSelectionHelper(Observer ccObserver) {
        super(ccObserver);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public Data getGearSelectionData() {
        synchronized (ML) {
            return ML.data;
        }
    }
    
    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(Packet.Type.GearSelectionPacket)) {
            GearSelectionPacket gspacket = (GearSelectionPacket) packet;
            // Either status may be null; the data object keeps the nulls, and hasGearStatus
            // reports them.
            GearStatus gearStatusFront = gspacket.getStatus(GearType.FRONT);
            GearStatus gearStatusRear = gspacket.getStatus(GearType.REAR);

            onNewData(new GearSelectionData(packet.getTime(), gearStatusFront, gearStatusRear));
        }
    }

    private void onNewData(GearSelection.Data gearSelectionData) {
        // Runs for every gear packet, before the snapshot is stored under the lock.
        registerCapability(Capability.CapabilityType.GearSelection);

        synchronized (ML) {
            ML.data = gearSelectionData;

            // Listeners run inside the synchronized block. A slow listener therefore delays
            // getGearSelectionData on other threads, while a call from the same thread re-enters
            // the lock.
            notifyGearSelectionData(gearSelectionData);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyGearSelectionData(GearSelection.Data data) {
        L.v("notifyGearSelectionData", data);
        for (Listener listener : mListeners) {
            listener.onGearSelectionData(data);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }
}
