/*
 * A mutable record of a heart rate monitor reported by the trainer.
 * WahooSensorModel.addOrUpdateHRM updates its public fields in place. The raw address bytes
 * identify the monitor, and getAddress formats them for display.
 */
package com.qualario.jetblackpro.utils.sensor.model;

import java.util.Locale;

/**
 * A heart rate monitor seen by the smart trainer's own radio (JBCS status notifications). The
 * address bytes are in display order, most significant first.
 */
public class HeartRateInSmartTrainer {
    public byte[] address;
    public String name;
    public ProtocolType protocolType;
    public boolean isConnected;
    /**
     * The constructor does not set this flag, so it starts false, and addOrUpdateHRM leaves it
     * unchanged on entries already listed.
     */
    public boolean isConnecting;

    public HeartRateInSmartTrainer(byte[] address, String name, ProtocolType protocolType, boolean isConnected) {
        this.address = address;
        this.name = name;
        this.protocolType = protocolType;
        this.isConnected = isConnected;
    }

    /**
     * The address as colon-separated hex, e.g. "C4:63:00:01:2B:05"; empty when unknown.
     */
    public String getAddress() {
        StringBuilder builder = new StringBuilder();
        if (address != null) {
            for (byte b : address) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                // Masking with 0xFF keeps negative bytes from printing sign-extended; e.g. byte
                // -60 becomes 196 and prints as C4.
                builder.append(String.format(Locale.US, "%02X", b & 0xFF));
            }
        }
        return builder.toString();
    }
}
