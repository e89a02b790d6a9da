package com.ralrevio.connector.capabilities;

/**
 * Controls the session state for a sensor.
 */
public interface SessionStateControl extends Capability {

    /**
     * Commands a session control accepts.
     */
    enum SessionStateCommandType {START, STOP, LAP};
    
    /**
     * Returns whether the command could be sent.
     */
    boolean sendSessionStateCommand(SessionStateCommandType commandType);

}
