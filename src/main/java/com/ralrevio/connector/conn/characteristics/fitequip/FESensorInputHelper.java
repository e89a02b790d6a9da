/*
 * Sends heart rate and cadence readings to the equipment through the control point and receives no
 * data of its own. Each send method encodes its values with GCSensorInputCodec and passes them to
 * executeWriteCommand together with the packet type expected in reply. It then returns that
 * command's success flag. The FESensorInput capability is registered as soon as the device
 * connects, with no exchange with the equipment.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FESensorInput;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCSensorInputCodec;

public class FESensorInputHelper extends ControlPointHelper implements FESensorInput {

    private static final Logger L = new Logger("FESensorInputHelper");

    public FESensorInputHelper(Observer observer) {
        // Delegates with a null control point type.
        this(observer, null);
    }

    public FESensorInputHelper(Observer observer, BTLECharacteristic.Type controlPointType) {
        super(observer, controlPointType);
    }

    @Override
    protected void onDeviceConnected() {
        // The base connection handling runs first, and the capability is registered afterwards.
        super.onDeviceConnected();

        registerCapability(Capability.CapabilityType.FESensorInput);
    }

    @Override
    public void processPacket(Packet packet) {
    }

    @Override
    protected void clearListeners() {
    }

    @Override
    public boolean sendHeartrate(int bpm) {
        L.i("sendHeartrate", bpm);
        // The request is paired with the response type that executeWriteCommand waits for or
        // matches.
        final Packet.Type responseType = Packet.Type.GCSendHeartratePacket;
        return executeWriteCommand(GCSensorInputCodec.encodeSendHeartrateReq(bpm), responseType).success();
    }

    @Override
    public boolean sendHeartrateCadence(int bpm, int rpm) {
        L.i("sendHeartrateCadence", bpm, rpm);
        final Packet.Type responseType = Packet.Type.GCSendHeartrateCadencePacket;
        // One request carries both values, in place of two separate writes.
        return executeWriteCommand(GCSensorInputCodec.encodeSendHeartrateCadenceReq(bpm, rpm), responseType).success();
    }

    @Override
    public boolean sendCadence(int rpm) {
        L.i("sendCadence", rpm);
        final Packet.Type responseType = Packet.Type.GCSendCadencePacket;
        return executeWriteCommand(GCSensorInputCodec.encodeSendCadenceReq(rpm), responseType).success();
    }
}
