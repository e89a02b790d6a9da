/*
 * Wraps a discovered GATT service whose 16-bit code matches a known Type, together with wrappers
 * for the characteristics that BTLECharacteristic.create accepts. create reads the code from the
 * service UUID and looks it up in a table built once from the Type constants. It yields null for
 * unknown codes or any parsing failure, so callers must check for null. Characteristics are
 * wrapped once at construction and exposed as an unmodifiable collection.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public class BTLEService {

    private final Logger L;

    public enum Type {

        GENERAL(0x1800), GENERIC(0x1801), DEVICE(0x180A), BATTERY(0x180F), HEARTRATE(0x180D), // Heartrate

        LINK_LOSS(0x1803), TX_POWER(0x1804), THERMOMETER(0x1809), BLOOD_PRESSURE(0x1810), BLOOD_GLUCOSE(0x1808),
        CYC_SPEED_CADENCE(0x1816),// Cycling Speed and Cadence
        CYC_POWER_METER(0x1818), // CyclingPowerMeter
        RUN_SPEED_CADENCE(0x1814),  // RunningSpeedCadence
        FIRMWARE(0xEE01), DISPLAY(0xEE02), DATA_TRANSFER(0xEE03), SCALE(0x1901), IMMEDIATE_ALERT(0x1802), NORDIC_DFU(0x1530), WAHOO_DFU(0xee0a), BOLT(0xEE06), GYMCONNECT(0xEE07);

        /**
         * Filled once, in the static block below, from the constants; fromCode returns null for a
         * code with no entry.
         */
        private static final SparseArray<Type> CODE_LOOKUP = new SparseArray<>();

        static {
            for (Type p : Type.values()) {
                if (p.code != 0) {
                    CODE_LOOKUP.put(p.code, p);
                }
            }
        }

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Type fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        public UUID getWahooUuid() {
            // Builds a 128-bit UUID by placing the code, as four uppercase hex digits, into a
            // fixed template; e.g. BATTERY (0x180F) gives A026180F-0A7D-4AB3-97FA-F1500F9FEB8B.
            // Locale.US keeps the uppercasing independent of the device locale.
            return UUID.fromString("A026" + String.format("%04x", code).toUpperCase(Locale.US) + "-0A7D-4AB3-97FA-F1500F9FEB8B");
        }
    }

    private final Collection<BTLECharacteristic> mBTLECharacteristics;

    private final BluetoothGattService mService;

    private final Type mType;

    public static BTLEService create(BluetoothGattService service) {
        try {
            // The 16-bit service code sits at characters 4-8 of the UUID string
            Type type = Type.fromCode(Integer.parseInt(service.getUuid().toString().substring(4, 8), 16));
            return (type != null) ? new BTLEService(service, type) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private BTLEService(BluetoothGattService service, Type type) {
        mService = service;
        mType = type;
        L = new Logger("BTLEService " + type);
        L.d("alloc-construct");
        Collection<BTLECharacteristic> characteristics = new ArrayList<>();
        // Characteristics for which BTLECharacteristic.create returns null are logged and left
        // out, so the collection may hold fewer entries than the service has.
        for (BluetoothGattCharacteristic btlec : service.getCharacteristics()) {
            BTLECharacteristic characteristic = BTLECharacteristic.create(btlec);
            if (characteristic != null) {
                characteristics.add(characteristic);
            } else {
                L.w("Unsupported characteristic " + btlec.getUuid());
            }
        }
        mBTLECharacteristics = Collections.unmodifiableCollection(characteristics);
    }

    public Collection<BTLECharacteristic> getCharacteristics() {
        return mBTLECharacteristics;
    }

    public Type getType() {
        return mType;
    }

    public UUID getUuid() {
        return mService.getUuid();
    }

    public BluetoothGattService getService() {
        return mService;
    }

    @Override
    public String toString() {
        return mType.toString();
    }
}
