/*
 * Holds the outcome of a discovery attempt for each network type, mapping each network to a
 * byte-backed result code. Entries are set only by the constructors, and lookups for a network
 * with no entry report FAILED.
 */
package com.ralrevio.connector.listeners.discovery;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;

import java.util.HashMap;
import java.util.Map;

public class DiscoveryResult {

    public enum DiscoveryResultCode {

        SUCCESS((byte) 0),
        HARDWARE_NOT_SUPPORTED((byte) 1),
        DISCOVERY_ALREADY_IN_PROGRESS((byte) 2),
        HARDWARE_NOT_ENABLED((byte) 3),
        FAILED((byte) 4),
        INSUFFICIENT_PERMISSIONS((byte) 5),
        LOCATION_SERVICES_DISABLED((byte) 6),;

        /**
         * Cached so that fromCode scans one shared array instead of cloning values() on each call.
         */
        public static final DiscoveryResultCode[] VALUES = values();

        private final byte code;

        DiscoveryResultCode(byte bcode) {
            this.code = bcode;
        }

        public byte getCode() {
            return code;
        }

        /**
         * @return true if the result is considered a success, ie SUCCESS || DISCOVERY_ALREADY_IN_PROGRESS
         */
        public boolean success() {
            return this == SUCCESS || this == DISCOVERY_ALREADY_IN_PROGRESS;
        }

        /**
         * Linear scan comparing the int against each byte code: 4 gives FAILED, while 7 or 256
         * match nothing and give null.
         */
        public static DiscoveryResultCode fromCode(int code) {
            for (DiscoveryResultCode result : VALUES) {
                if (result.code == code) {
                    return result;
                }
            }
            return null;
        }


    }

    private final Map<NetworkType, DiscoveryResultCode> results = new HashMap<>();

    public DiscoveryResult() {

    }

    /**
     * Either argument may be null, and getResult then reports FAILED for that network.
     */
    public DiscoveryResult(DiscoveryResultCode btleResult, DiscoveryResultCode antResult) {
        this.results.put(NetworkType.BTLE, btleResult);
        this.results.put(NetworkType.ANT, antResult);
    }

    public DiscoveryResult(Map<NetworkType, DiscoveryResultCode> map) {
        // Entries are copied, so later changes to the given map do not affect this result.
        this.results.putAll(map);

    }

    public DiscoveryResultCode getResult(NetworkType networkType) {
        DiscoveryResultCode res = results.get(networkType);
        if (res != null) {
            return res;
        } else {
            // An absent or null entry reads as FAILED, so callers never receive null here.
            return DiscoveryResultCode.FAILED;
        }
    }

    @Override
    public String toString() {
        return "DiscoveryResult [" + results + "]";
    }
}
