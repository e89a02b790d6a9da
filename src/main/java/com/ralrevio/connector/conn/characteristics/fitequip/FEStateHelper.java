/*
 * Tracks the equipment's operating state and derives start, stop and pause events from it. On
 * device connect a state read is sent. Each state packet then goes through processPacket to
 * process_GCStatePacket. That method maps the detailed code to its simplified form and compares it
 * with the last simplified state held in ML. It stores a new FEStateData that carries an event
 * only when the simplified state changed. Every state packet is posted to listeners on
 * mCallbackHandler and registers the FEState capability. getFEStateData returns the last stored
 * value, or null before any packet.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEState;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCStatePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEStateHelper extends ControlPointHelper implements FEState {

    private static final Logger L = new Logger("FEStateHelper");

    public FEStateHelper(Observer observer, BTLECharacteristic.Type controlPointType) {
        super(observer, controlPointType);
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(Packet.Type.GCStatePacket)) {
            process_GCStatePacket((GCStatePacket) packet);
            return;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public boolean sendReadFEState() {
        L.i("sendReadFEState");
        // Only the command's success flag is returned; the state itself arrives later as a packet
        // through processPacket.
        return executeReadCommand().success();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public FEState.Data getFEStateData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyFEStateData(final FEState.Data data) {
        L.v("notifyFEStateData", data);
        if (listeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onFEStateData(data);
                }
            }
        });
    }

    // An event is only reported when the simplified state changes
    private void process_GCStatePacket(GCStatePacket packet) {
        TimeInstant time = packet.getTime();
        FEStateCode feState = packet.getFEState();
        FEStateCodeSimple simple = feState.getFEStateCodeSimple();
        // Stays null when the simplified state is unchanged or is not one of the three switch
        // cases.
        FEStateEvent event = null;

        synchronized (ML) {
            // The stored state starts as UNKNOWN, so the first STOPPED, ACTIVE or PAUSED packet
            // always yields an event. For example, simplified states ACTIVE, ACTIVE, PAUSED give
            // START, null, PAUSE.
            if (ML.feStateCodeSimple != simple) {
                // An unlisted state leaves event null but is still saved below. So ACTIVE, then
                // UNKNOWN, then ACTIVE reports START twice.
                switch (simple) {
                    case STOPPED:
                        event = FEStateEvent.STOP;
                        break;
                    case ACTIVE:
                        event = FEStateEvent.START;
                        break;
                    case PAUSED:
                        event = FEStateEvent.PAUSE;
                        break;
                }
                ML.feStateCodeSimple = simple;
            }

            // A data object is stored and notified for every packet, whether or not it carries an
            // event.
            ML.data = new FEStateData(time, feState, event);

            notifyFEStateData(ML.data);
            registerCapability(Capability.CapabilityType.FEState);
        }
    }

    @Override
    protected void onDeviceConnected() {
        // Reading the state on connect makes an initial state packet arrive through processPacket
        // without any call from the caller.
        sendReadFEState();
    }

    private static class MustLock {
        /**
         * Both fields are touched only while synchronized on ML. feStateCodeSimple remembers the
         * last simplified state for change detection.
         */
        FEStateData data;
        FEStateCodeSimple feStateCodeSimple = FEStateCodeSimple.UNKNOWN;
    }

    private static class FEStateData extends CapabilityData implements Data {

        public FEStateData(TimeInstant timeInstant, FEStateCode feStateCode, FEStateEvent feStateEvent) {
            super(timeInstant);

            this.feStateEvent = feStateEvent;
            // A null code becomes UNKNOWN, but the event is kept as given and may be null.
            this.feStateCode = feStateCode != null ? feStateCode : FEStateCode.UNKNOWN;
        }

        @Override
        public FEStateCode getFEStateCode() {
            return feStateCode;
        }

        @Override
        public FEStateEvent getFEStateEvent() {
            return feStateEvent;
        }

        @Override
        public String toString() {
            return "FEStateCodeData [" + feStateCode + " " + feStateEvent + "]";
        }

        private final FEStateEvent feStateEvent;
        private final FEStateCode feStateCode;
    }

    private final MustLock ML = new MustLock();

    private final CopyOnWriteArraySet<FEState.Listener> listeners = new CopyOnWriteArraySet<>();
}
