/*
 * Defines the enums that describe whether connector hardware can be used, why a sensor connection
 * failed, and where a sensor is in its connect/disconnect lifecycle. HardwareConnectorState stores
 * each code as a byte and resolves codes by a linear scan of its cached VALUES array.
 * SensorConnectionState builds a SparseArray from code to constant at class load and rejects
 * repeated codes at that point. The predicate methods let callers test a state without naming
 * constants. Both fromCode methods return null for a code with no constant.
 */
package com.ralrevio.connector;

import android.util.SparseArray;

public class HardwareConnectorEnums {

    public static enum HardwareConnectorState {
        HARDWARE_READY(0),
        HARDWARE_NOT_SUPPORTED(1),
        HARDWARE_NOT_ENABLED(2);


        /**
         * Cached once so that fromCode scans this array instead of allocating a fresh array
         * through values() on every lookup.
         */
        public static final HardwareConnectorState[] VALUES = values();


        private final byte code;


        /**
         * Narrowed to a byte; the codes in use, 0 to 2, fit without change.
         */
        HardwareConnectorState(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return this.code;
        }

        public boolean ready()             {
            switch (this) {
                case HARDWARE_READY:
                    return true;
                default:
                    break;
            }
            return false;
        }

        /**
         * Only HARDWARE_NOT_SUPPORTED gives false, so HARDWARE_NOT_ENABLED counts as supported
         * while ready() still reports it as not ready.
         */
        public boolean isSupported()             {
            switch (this) {
                case HARDWARE_NOT_SUPPORTED: return false;
                default:  break;
            }
            return true;
        }

        /**
         * The byte code is widened to int before comparison, so fromCode(2) gives
         * HARDWARE_NOT_ENABLED, while fromCode(3) or fromCode(258) matches no constant and returns
         * null.
         */
        public static HardwareConnectorState fromCode(int code) {
            for (HardwareConnectorState state : VALUES) {
                if (state.code == code)
                    return state;
            }

            return null;
        }
    }

    /**
     * Carries no explicit code, so constants are told apart only by name and ordinal, and
     * inserting or reordering them changes their ordinals.
     */
    public static enum SensorConnectionError {
        BTLE_CONFIGURE_CHARACTERISTICS_ERROR,
        BTLE_READ_CHARACTERISTICS_ERROR,
        BTLE_WRITE_DESCRIPTOR_ERROR,
        BTLE_DISCOVER_SERVICES_FAILURE,
        BTLE_CONNECT_GATT_TIMEOUT,
        BTLE_DISCOVER_SERVICES_TIMEOUT,
        BTLE_CONNECTION_LOST,
        BTLE_CONNECT_GATT_FAILURE,
        BTLE_CONNECT_GATT_EXCEPTION,
        BTLE_UNEXPECTED_DISCONNECT,
        BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM,
        BTLE_CONNECT_GATT_UNKNOWN_ERROR,
        BTLE_DISABLED,
        BTLE_DESCRIPTOR_SET_VALUE_ERROR,
        BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR,
        BTLE_CHARACTERISTIC_SET_VALUE_ERROR,
        BTLE_INTERUPTED,
        BTLE_UNEXPECTED_DFU_DEVICE,
        BTLE_WRITE_CHARACTERISTICS_ERROR,
        BTLE_REQUEST_MTU_TIMEOUT
    }


    public static enum SensorConnectionState {
        DISCONNECTED(0),
        CONNECTING(1),
        CONNECTED(2),
        DISCONNECTING(3);

        public static final SensorConnectionState[] VALUES = values();

        private final int code;

        SensorConnectionState(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public boolean isConnected() {
            switch (this) {
                case CONNECTED: return true;
                default:  break;
            }
            return false;
        }

        public boolean isDisconnecting() {
            switch (this) {
                case DISCONNECTING: return true;
                default:  break;
            }
            return false;
        }

        public boolean isConnecting() {
            switch (this) {
                case CONNECTING: return true;
                default:  break;
            }
            return false;
        }

        public boolean isDisconnected() {
            switch (this) {
                case DISCONNECTED: return true;
                default:  break;
            }
            return false;
        }


        /**
         * Must stay below VALUES: static initializers run in textual order, and if this block ran
         * first the loop would read a null VALUES and fail class initialization.
         */
        private static SparseArray<SensorConnectionState> CODE_LOOKUP = new SparseArray<>();
        static {
            for (SensorConnectionState d : SensorConnectionState.VALUES) {
                // A repeated code throws while the class initializes, so adding a constant with a
                // code already in use makes the whole enum unusable rather than letting one
                // constant shadow another.
                if (CODE_LOOKUP.indexOfKey(d.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                CODE_LOOKUP.put(d.code, d);
            }
        }

        /**
         * Returns null for codes with no constant, for example fromCode(4).
         */
        public static SensorConnectionState fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
}
