/*
 * Declares a capability for controlling Wi-Fi through scanning, connecting, forgetting and
 * switching it on or off. Enums translate result and security codes, BWifiNetwork and BWifiStatus
 * describe single networks and overall state, the send methods return a boolean, and Listener
 * callbacks carry each result together with the network or ssid it concerns. getWifiNetworks
 * returns networks keyed by an Integer. Each fromCode here returns null for a code with no
 * constant.
 */
package com.ralrevio.connector.capabilities.bolt;

import com.ralrevio.common.intents.WifiIntentListener;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Map;

public interface BoltWifi extends Capability {

    /////////////////////////////////////////////////////////////////////
    // Enums
    /////////////////////////////////////////////////////////////////////

    enum BStartScanResult {
        FAILED(1),
        OK(0);

        /**
         * Caches values() so that repeated decoding does not allocate a new array each time.
         */
        private static final BStartScanResult[] VALUES = values();

        private final byte code;

        /**
         * Narrowing to byte matches the byte that getCode returns, and both codes, 0 and 1, fit.
         */
        BStartScanResult(int code) { this.code = (byte) code; }

        public byte getCode() {
            return code;
        }

        public static BStartScanResult fromCode(int code) {
            for (BStartScanResult e : VALUES) {
                if (e.code == code) return e;
            }

            return null;
        }
    }

    enum BStopScanResult {
        /**
         * There is only one constant, so fromCode returns OK for 0 and null for any other value.
         */
        OK(0),;

        private static final BStopScanResult[] VALUES = values();

        private final byte code;

        BStopScanResult(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static BStopScanResult fromCode(int code) {
            for (BStopScanResult e : VALUES) {
                if (e.code == code) return e;
            }

            return null;
        }
    }

    enum BSecurityType {
        OPEN(0),
        WEP(1),
        WPA(2),;

        private static final BSecurityType[] VALUES = values();

        private final byte code;

        BSecurityType(int code) { this.code = (byte) code; }

        public byte getCode() { return code; }

        /**
         * These predicates are identity comparisons on a constant, so a null from fromCode must be
         * checked before calling them.
         */
        public boolean isOpen() { return this == OPEN; }

        public boolean isWep() { return this == WEP; }

        public boolean isWpa() { return this == WPA; }

        /**
         * The linear scan means fromCode(2) gives WPA and fromCode(3) gives null.
         */
        public static BSecurityType fromCode(int code) {
            for (BSecurityType e : VALUES) {
                if (e.code == code) return e;
            }

            return null;
        }
    }

    enum BForgetResult {
        FAILED(3),
        NOT_FOUND(2),
        NOT_SCANNING(1),
        OK(0),
        ;

        /**
         * Public so callers can reuse it. The codes run 0..3 with no gaps, so every value in that
         * range decodes.
         */
        public final static BForgetResult[] VALUES = values();

        private final byte code;

        BForgetResult(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static BForgetResult fromCode(int code) {
            for (BForgetResult e : VALUES) {
                if (e.code == code) return e;
            }

            return null;
        }
    }

    enum BConnectResult {
        DECODING_ERROR(5),
        FAILED(3),
        NOT_FOUND(2),
        NOT_SCANNING(1),
        OK(0),
        /**
         * No constant uses code 4, so fromCode(4) returns null, while codes 5, 6 and 7 decode to
         * the packet and sequencing results.
         */
        OUT_OF_SEQUENCE(7),
        PACKET_RCVD(6),
        ;

        public final static BConnectResult[] VALUES = values();

        private final byte code;

        BConnectResult(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static BConnectResult fromCode(int code) {
            for (BConnectResult e : VALUES) {
                if (e.code == code) return e;
            }

            return null;
        }
    }

    /////////////////////////////////////////////////////////////////////
    // Network
    /////////////////////////////////////////////////////////////////////

    interface BWifiNetwork {

        int getId();

        String getSsid();

        /**
         * The BSSID is exposed as raw bytes, not as text like the ssid.
         */
        byte[] getBssid();

        int getSignalLevel();

        boolean isAvailable();

        boolean isSaved();

        boolean isConnected();

        boolean hasAuthError();

        BSecurityType getSecurityType();

    }

    /////////////////////////////////////////////////////////////////////
    // Status
    /////////////////////////////////////////////////////////////////////

    interface BWifiStatus {

        /**
         * @return true if turned on
         */
        boolean isAllowed();

        /**
         * @return true if an active scan is underway
         */
        boolean isScanning();

        String getSsid();

        int getSignalLevel();

        WifiIntentListener.WifiState getState();

        WifiIntentListener.WifiConnectionState getConnectionState();
    }

    /////////////////////////////////////////////////////////////////////
    // Listener
    /////////////////////////////////////////////////////////////////////

    interface Listener {

        void onWifiStatus(BWifiStatus wifiStatus);

        void onWifiScanResult(BWifiNetwork network);

        void onStartWifiScanRsp(BStartScanResult result);

        void onStopWifiScanRsp(BStopScanResult result);

        void onConnectWifiRsp(BWifiNetwork network, BConnectResult connectResult);

        /**
         * The response is identified by an rspId and an ssid rather than a BWifiNetwork, matching
         * the parameters that sendConnectHiddenWifi takes.
         */
        void onConnectHiddenWifiRsp(int rspId, String ssid, BConnectResult connectResult);

        /**
         * The BWifiNetwork is reported back with the result, in the same way as onConnectWifiRsp.
         */
        void onForgetWifiRsp(BWifiNetwork network, BForgetResult forgetResult);

        void onAllowWifiRsp(boolean allow);

    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /////////////////////////////////////////////////////////////////////
    // Requesters
    /////////////////////////////////////////////////////////////////////

    boolean sendGetWifiStatus();

    boolean sendStartWifiScan();

    boolean sendStopWifiScan();

    /**
     * Takes a BWifiNetwork object, the same type reported by onWifiScanResult and held in
     * getWifiNetworks, plus a password string.
     */
    boolean sendConnectWifi(BWifiNetwork network, String password);

    /**
     * The caller supplies rspId, which is the same int that onConnectHiddenWifiRsp carries.
     */
    boolean sendConnectHiddenWifi(int rspId, String ssid, String password);

    boolean sendForgetWifi(BWifiNetwork network);

    boolean sendAllowWifi(boolean allow);

    /////////////////////////////////////////////////////////////////////
    // STATUS
    /////////////////////////////////////////////////////////////////////

    BWifiStatus getWifiStatus();

    /**
     * Under the Map contract, looking up an Integer key with no network returns null.
     */
    Map<Integer, BWifiNetwork> getWifiNetworks();

}
