package com.ralrevio.connector.capabilities;

import java.util.UUID;

/**
 * Runs the confirmation handshake in which the user accepts or rejects a connection on the device.
 */
public interface ConfirmConnection extends Capability  {

    public enum State {

        /**
         * User has accepted the connection.
         */
        ACCEPTED,
        /**
         * Confirm Connection failed, find the reason from getting the Error enum from getLastError
         */
        FAILED,
        /**
         * Connection is ready to use.
         */
        READY,
        /**
         * User has rejected the connection.
         */
        REJECTED,
        WAITING_SETUP,
        /**
         * Waiting for the user to see the prompt on the device and accept or reject the connection.
         */
        WAITING_USER_CONFIRMATION;
        
        /**
         * Only the two waiting states count as busy; ACCEPTED, READY, FAILED and REJECTED are not.
         */
        public boolean isBusy() {
            return this == WAITING_SETUP || this == WAITING_USER_CONFIRMATION;
        }
        
    }

    public interface Listener {

        /**
         * Please call {@link ConfirmConnection#getState()} to get the current state.
         */
        public void onConfirmationProcedureStateChange(State state, Error error);
        
        /**
         * User has accepted the connection.
         */
        public void onUserAccept();

    }

    /**
     * Each role carries the one-byte code sent to the device: ADMIN is 0x01 and MASTER is 0x00.
     */
    public enum Role {
        ADMIN (0x01),
        MASTER (0x00),
        ;
        
        private final byte code;
        
        private Role(final int code) {
            // Narrowed to a byte; both codes fit, so nothing is lost.
            this.code = (byte) code;
        }
        
        public byte getCode() {
            return code;
        }
    }

    public enum Error {
        /**
         * The connection ID requested doesn't match the current connection.
         */
        CONNECTION_ID_MISMATCH,
        /**
         * The accessory denoted an error with request.
         */
        DEVICE_ERROR,
        /**
         * Timeout during confirmation procedure.
         */
        TIMEOUT,
    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);
    
    
    /**
     * Starts the handshake with the given role and identity; the boolean reports whether the
     * request could be issued.
     */
    public boolean requestConfirmation(Role role, String appName, UUID appUuid, String deviceName);
    
    /**
     * Repeats the confirmation, with no new role or identity passed in.
     */
    public boolean requestReconfirmation();
    
    
    /**
     * @return the application name.
     */
    public String getAppName();
    
    /**
     * @return the application uuid.
     */
    public UUID getAppUuid();
    
    /**
     * @return the user-parsable device name.
     */
    public String getDeviceName();
    
    
    /**
     * @return the current role.
     */
    public Role getRole();
    
    
    /**
     * @return the state of the confirmation procedure.
     */
    public State getState();
    
    /**
     * @return the last confirmation procedure error, if one occured.
     */
    public Error getLastError();
    
}
