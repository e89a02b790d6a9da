/*
 * Base for session state control helpers that ignores every packet and has no listeners of its own
 * to clear, leaving the SessionStateControl methods to subclasses.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.connector.packets.Packet;

public abstract class SessionStateControlHelper extends CharacteristicHelper implements SessionStateControl {
    
    private static final Logger L = new Logger("SessionStateControlHelper");
        
    public SessionStateControlHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void processPacket(Packet packet) {
        
    }

    @Override
    protected void clearListeners() {
        
    }
}
