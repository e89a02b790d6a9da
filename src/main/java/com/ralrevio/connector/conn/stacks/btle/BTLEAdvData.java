/*
 * Decodes the manufacturer-specific part of a BLE advertisement into the 16-bit manufacturer ID
 * plus a read-only map of typed values keyed by BTLEAdvDataValue.Type. create reads the ID first
 * and, only for fitness equipment, a type byte and a capability flag byte that become three
 * entries. Any other sensor type yields just the ID. Instances are built only by create and offer
 * lookups by type.
 */
package com.ralrevio.connector.conn.stacks.btle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvDataValue.Type;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * To encapsulate BTLE advertising data.
 */
public class BTLEAdvData {
    private static final Logger L = new Logger("BTLEAdvData");

    /**
     * Bit masks for the fitness equipment capability byte; the solicited status bit counts only
     * when the reports bit is set.
     */
    private static final int FE_CAP_FLAG_QR = 0x01;
    private static final int FE_CAP_FLAG_REPORTS_SOLICITED_STATUS = 0x02;
    private static final int FE_CAP_FLAG_SOLICITED_STATUS = 0x04;

    /**
     * Wrapped as unmodifiable; the backing EnumMap is created inside create and handed nowhere
     * else.
     */
    private final Map<Type, BTLEAdvDataValue> advDataValues;

    private final int manufacturerId;

    private BTLEAdvData(int manufacturerId, @NonNull Map<Type, BTLEAdvDataValue> advDataValues) {
        this.manufacturerId = manufacturerId;
        this.advDataValues = Collections.unmodifiableMap(advDataValues);
    }

    @Nullable
    public BTLEAdvDataValue getAdvDataValue(@NonNull Type type) {
        // Returns null when the advertisement carried no value of this type, e.g. any fitness
        // equipment type for a heart rate sensor.
        return advDataValues.get(type);
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public boolean hasAdvDataType(@NonNull Type advDataType) {
        return advDataValues.containsKey(advDataType);
    }

    /**
     * @return a BTLEAdvDataValue for a specific type.
     */
    @Nullable
    public BTLEAdvDataValue getBTLEAdvDataValue(@NonNull Type type) {
        return advDataValues.get(type);
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // CREATE
    // ////////////////////////////////////////////////////////////////////////////////////

    /**
     * @return a BTLEAdvData derived from the manufacturer data of a scanrecord. May be null if
     * the data could not be decoded.
     */
    @Nullable
    public static BTLEAdvData create(@NonNull SensorType type, @Nullable byte[] data) {
        try {
            Map<Type, BTLEAdvDataValue> advDataValues = new EnumMap<>(Type.class);
            // Stays 0 with an empty map when data is null, so a record without manufacturer bytes
            // still yields an instance.
            int manufacturerId = 0;

            if (data != null) {
                Decoder decoder = new Decoder(data);
                manufacturerId = decoder.uint16(); // 16-bit Manufacturer ID

                // The fitness equipment layout is 2 ID bytes, then 1 equipment type byte and 1
                // capability flag byte.
                if (type == SensorType.FITNESS_EQUIP) {
                    int fei_type = decoder.uint8();
                    int capabilities_flags = decoder.uint8();

                    BTLEAdvDataValue advDataValue1 = new BTLEAdvDataValue(
                            Type.FITNESS_EQUIP_TYPE, (byte) fei_type);
                    L.v("create", advDataValue1);
                    advDataValues.put(Type.FITNESS_EQUIP_TYPE, advDataValue1);

                    // E.g. flags 0x05 give QR compatible true, and 0x04 gives false.
                    boolean qr_code_compatible = (capabilities_flags & FE_CAP_FLAG_QR) > 0;
                    BTLEAdvDataValue advDataValue2 = new BTLEAdvDataValue(
                            Type.FITNESS_EQUIP_QR_CODE_COMPATIBLE, (Boolean) qr_code_compatible);
                    L.v("create", advDataValue2);
                    advDataValues.put(Type.FITNESS_EQUIP_QR_CODE_COMPATIBLE, advDataValue2);

                    // Three-state value: null when the device does not report solicited status,
                    // otherwise the solicited bit. E.g. 0x06 gives true, 0x02 gives false, and
                    // 0x04 or 0x00 give null.
                    Boolean solicited_advertise = null;
                    if ((capabilities_flags & FE_CAP_FLAG_REPORTS_SOLICITED_STATUS) > 0) {
                        solicited_advertise = (capabilities_flags & FE_CAP_FLAG_SOLICITED_STATUS) > 0;
                    }

                    // The entry is stored even when its value is null, so hasAdvDataType is true
                    // for all three fitness equipment keys.
                    BTLEAdvDataValue advDataValue3 = new BTLEAdvDataValue(
                            Type.FITNESS_EQUIP_SOLICITED_ADVERTISE, solicited_advertise);
                    L.v("create", advDataValue3);
                    advDataValues.put(Type.FITNESS_EQUIP_SOLICITED_ADVERTISE, advDataValue3);
                }
            }

            return new BTLEAdvData(manufacturerId, advDataValues);
        } catch (Exception e) {
            L.e("create Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "BTLEAdvData [ manufacturerId=" + manufacturerId
                + " advDataValues=" + advDataValues.size() + "]";
    }
}
