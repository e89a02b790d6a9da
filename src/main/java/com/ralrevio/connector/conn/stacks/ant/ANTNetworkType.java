/*
 * Each constant wraps the NetworkType reported for it; fromNetworkType reverses that mapping by
 * scanning all constants.
 */
package com.ralrevio.connector.conn.stacks.ant;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;

/**
 * The ANT networks the connector uses, each reported to clients as its own NetworkType.
 */
public enum ANTNetworkType {
    ANT_PLUS(NetworkType.ANT),
    SHIMANO(NetworkType.ANT_SHIMANO);

    private final NetworkType mNetworkType;

    ANTNetworkType(NetworkType networkType) {
        mNetworkType = networkType;
    }

    public NetworkType getNetworkType() {
        return mNetworkType;
    }

    /**
     * Null for a network type that is not ANT.
     */
    public static ANTNetworkType fromNetworkType(NetworkType networkType) {
        for (ANTNetworkType antNetworkType : values()) {
            // Enum constants are singletons, so == compares them exactly; a null argument matches
            // nothing and gives null.
            if (antNetworkType.mNetworkType == networkType) {
                return antNetworkType;
            }
        }
        return null;
    }
}
