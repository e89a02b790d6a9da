/*
 * Sends phone events (incoming, answered and ended calls, and text messages) to the device, and
 * reports the device's replies to listeners. Each event is encoded into one or more parts, and
 * each part is written as its own command. Replies come in through processPacket. Any reply other
 * than PACKET_RCVD is posted to mCallbackHandler for the listeners.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltNotif;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.notif.BNotifEventCodec;
import com.ralrevio.connector.packets.bolt.notif.BNotifPacket;
import com.ralrevio.connector.util.Features;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class BNotifHelper extends ControlPointHelper implements BoltNotif {

    private static final Logger L = new Logger("BNotifHelper");

    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    public BNotifHelper(Observer parent, BTLECharacteristic.Type type) {
        super(parent, type);
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
            case BNotifEventPacket:
                final BNotifEventCodec.Rsp rsp = (BNotifEventCodec.Rsp) packet;
                // PACKET_RCVD acknowledgements are swallowed, so listeners see only other results.
                if (rsp.getResult() != BNotifEventResult.PACKET_RCVD) {
                    notifyNotifEventRsp(rsp.getEventId(), rsp.getResult());
                }
                break;
        }
    }

    private void notifyNotifEventRsp(final int id, final BNotifEventResult result) {
        L.ve(result.ok(), "notifyNotifEventRsp", id, result);
        if (mListeners.isEmpty())
            return;

        // Listeners run later on mCallbackHandler's thread; id and result are final so the
        // Runnable can capture them.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onNotifRsp(id, result);
                }
            }
        });
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        if (Features.isEnabled(Features.Type.DEVICE_BOLT)) {
            registerCapability(Capability.CapabilityType.BoltNotif);
        } else {
            L.e("onDeviceConnected Feature DEVICE_BOLT not enabled");
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Each encoded part is written with command id eventId * 1000 + i, so event 7 in three parts
     * uses 7000, 7001 and 7002. Every part is tried even after one fails, and the result is true
     * only if all of them succeed.
     */
    private boolean sendNotifEvent(BRemoteNotifEvent eventType, int eventId, String data) {
        L.i("sendNotifEvent", eventType, eventId, data);
        boolean success = true;
        // Events that carry no text, such as call answered and call ended, are encoded with an
        // empty string.
        if (data == null)
            data = "";
        Array<byte[]> values = BNotifEventCodec.encodeReqParts(eventType, eventId, data);
        for (int i = 0; i < values.size(); i++) {
            success &= executeWriteCommand(values.get(i), Packet.Type.BNotifEventPacket, eventId * 1000 + i).success();
        }
        return success;
    }

    @Override
    public boolean sendCallIncoming(int id, String phoneNumber) {
        return sendNotifEvent(BRemoteNotifEvent.CALL_INCOMING, id, phoneNumber);
    }

    @Override
    public boolean sendCallAnswered(int id) {
        return sendNotifEvent(BRemoteNotifEvent.CALL_ANSWERED, id, null);
    }

    @Override
    public boolean sendCallEnded(int id) {
        return sendNotifEvent(BRemoteNotifEvent.CALL_ENDED, id, null);
    }

    @Override
    public boolean sendMsgReceived(int id, String from, String body) {
        try {
            // The message payload is a JSON object with keys "from" and "body"; if a JSONException
            // occurs, nothing is sent and false is returned.
            final JSONObject data = new JSONObject();

            data.put("from", from);
            data.put("body", body);

            return sendNotifEvent(BRemoteNotifEvent.SMS, id, data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void connectAncs() {
        // Writes the bare op code with no command id and ignores the outcome.
        executeWriteCommand(BNotifPacket.OpCode.CONNECT_ANCS.getCode(), Packet.Type.BNotifEventPacket);
    }
}
