/*
 * Sends session-state commands to an ANT+ muscle oxygen device once setControlInterface has
 * supplied it. The device reference is kept in a private lock holder, and every read or write of
 * it is synchronized on that holder, so the setter and sendSessionStateCommand may be called from
 * different threads. This helper ignores incoming packets and keeps no listeners, so processPacket
 * and clearListeners do nothing.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.SessionStateControlHelper;
import com.ralrevio.connector.conn.devices.ant.ANTDeviceMuscleOxygen;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenCommandsPage;

public class ANTPlusMuscleOxygenSessionStateControlHelper extends SessionStateControlHelper {

    private static final Logger logger = new Logger("ANTPlusMuscleOxygenSessionStateControlHelper");

    /**
     * Holds the device reference, which stays null until setControlInterface is called.
     */
    private final ANTPlusMuscleOxygenSessionStateControlHelper.MustLock lock = new MustLock();

    public ANTPlusMuscleOxygenSessionStateControlHelper(CharacteristicHelper.Observer observer) {
        super(observer);
    }

    public void setControlInterface(ANTDeviceMuscleOxygen antPlusMuscleOxygenDevice) {
        synchronized (lock) {
            lock.antPlusMuscleOxygenDevice = antPlusMuscleOxygenDevice;
        }
        // The capability is registered only after the device has been stored, and the lock is not
        // held while registering.
        registerCapability(Capability.CapabilityType.SessionStateControlPoint);
    }

    @Override
    public void processPacket(Packet packet) {
    }

    @Override
    public boolean sendSessionStateCommand(SessionStateControl.SessionStateCommandType sessionStateCommandType) {
        logger.i("sendSessionStateCommand", sessionStateCommandType);
        synchronized (lock) {
            if (lock.antPlusMuscleOxygenDevice != null) {
                // The command type is mapped to an ANT+ command id by fromSessionStateCommandType.
                // The send happens while the lock is held, so the device reference cannot be
                // replaced in the middle of a send.
                lock.antPlusMuscleOxygenDevice.sendCommand(ANTPlusMuscleOxygenCommandsPage.CommandId.fromSessionStateCommandType(sessionStateCommandType));
                return true;
            } else {
                // If no device has been set yet, nothing is sent and the method returns false.
                return false;
            }
        }
    }

    @Override
    protected void clearListeners() {
    }


    private static class MustLock {
        ANTDeviceMuscleOxygen antPlusMuscleOxygenDevice = null;
    }
}
