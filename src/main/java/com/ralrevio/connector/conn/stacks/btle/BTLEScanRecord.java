/*
 * Parses raw BLE scan records, which are sequences of length-prefixed fields, to find manufacturer
 * data or 16-bit service codes, and maps service codes to a SensorType. Two paths reach the same
 * mapping: raw scan record bytes through getServiceUuidCodesFromScanRecord, or platform ParcelUuid
 * lists through getUuidCode. The mapping checks services in a fixed priority order, and the first
 * match wins.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.devices.btle.BTLEService;
import com.ralrevio.connector.util.Features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Utility methods for decoding the ScanRecord of a scan result.
 */
class BTLEScanRecord {
    private static final Logger L = new Logger("BTLEScanRecord");

    /**
     * @return A BTLEAdvData encoded in the scanRecord's manufacturer data.
     */
    @Nullable
    public static BTLEAdvData getAdvDataFromScanRecord(@NonNull SensorType advDevType, byte[] scanRecord) {
        /*
         * Each 'field' of the ScanRecord is laid out as follows:
         * 
         * [1 byte length][1 byte field type (0xFF for manuf field)][1 or more bytes of datatype]
         */

        int pointer = 0;
        // Walks field by field; len counts the type byte plus the data, so the next field starts
        // len + 1 bytes later.
        while (pointer < scanRecord.length) {
            // Bytes are signed, so a length of 0x80 or more reads as negative and, like a zero
            // padding length, ends the walk below.
            int len = scanRecord[pointer];

            // Also stops when the type byte would lie past the end of the record.
            if (len <= 0 || pointer + 1 >= scanRecord.length) {
                break;
            }

            byte manufacturerFlag = scanRecord[pointer + 1];

            // Only the first manufacturer field is used. The slice holds the len - 1 data bytes
            // after the type byte, and Arrays.copyOfRange pads with zeros if the stated length
            // runs past the record.
            if (manufacturerFlag == -1) { // 0xFF
                // Manufacturer specific data found

                return BTLEAdvData.create(advDevType,
                        Arrays.copyOfRange(scanRecord, pointer + 2, pointer + 1 + len));
            }

            pointer += len + 1;
        }

        // Null when no manufacturer field was found before the end or before a stopping length.
        return null;
    }

    /**
     * Field type codes from the Bluetooth advertising data format; flags, 32-bit UUID lists and
     * names are recognised but yield no code.
     */
    private static class AdvertisingDataType {
        static final int FLAGS = 0x1;
        static final int INCOMPLETE_UUIDS_16 = 0x2;
        static final int COMPLETE_UUIDS_16 = 0x3;
        static final int INCOMPLETE_UUIDS_32 = 0x4;
        static final int COMPLETE_UUIDS_32 = 0x5;
        static final int INCOMPLETE_UUIDS_128 = 0x6;
        static final int COMPLETE_UUIDS_128 = 0x7;
        static final int SHORT_LOCAL_NAME = 0x8;
        static final int COMPLETE_LOCAL_NAME = 0x9;
        static final int MANUFACTURER_SPECIFIC_DATA = 0xFF;
    }

    /**
     * @return the service uuids from the scanRecord as a Collection of 16 bit uuids.
     */
    @NonNull
    public static Collection<Integer> getServiceUuidCodesFromScanRecord(byte[] scanRecord) {
        L.v("getServiceUuidCodesFromScanRecord", Arrays.toString(scanRecord));

        // A set, so a code listed in several fields is kept once.
        Collection<Integer> codes = new HashSet<>();

        /**
         * Each 'field' of the ScanRecord is laid out as follows:
         * [1 byte length][1 byte field type][1 or more bytes of datatype]
         */

        int pointer = 0;
        while (pointer < scanRecord.length) {
            int len = scanRecord[pointer];

            if (len <= 0 || pointer + 1 >= scanRecord.length) {
                break;
            }

            byte scanRecordType = scanRecord[pointer + 1];

            int uuidCode = -1;

            switch (scanRecordType) {
                case AdvertisingDataType.INCOMPLETE_UUIDS_16:
                case AdvertisingDataType.COMPLETE_UUIDS_16:
                    // Only the first UUID of a list field is read, from the two bytes right after
                    // the type byte; the bound check skips fields cut short by the end of the
                    // record.
                    if (pointer + 3 < scanRecord.length) {
                        uuidCode = Decode.uint16(scanRecord[pointer + 2], scanRecord[pointer + 3]);
                    }
                    break;

                case AdvertisingDataType.INCOMPLETE_UUIDS_128:
                case AdvertisingDataType.COMPLETE_UUIDS_128:
                    // Data starts at pointer + 2, so offsets 14 and 15 are data bytes 12 and 13,
                    // where a 128-bit UUID sent low byte first holds its 16-bit part.
                    if (pointer + 15 < scanRecord.length) {
                        uuidCode = Decode.uint16(scanRecord[pointer + 14], scanRecord[pointer + 15]); // skip first
                        // 12 bytes of the uuid
                    }
                    break;

                case AdvertisingDataType.FLAGS:
                case AdvertisingDataType.INCOMPLETE_UUIDS_32:
                case AdvertisingDataType.COMPLETE_UUIDS_32:
                case AdvertisingDataType.SHORT_LOCAL_NAME:
                case AdvertisingDataType.COMPLETE_LOCAL_NAME:
                // These types leave uuidCode at -1, so the field adds nothing to the set.
                default:                        
                    break;
            }

            if (uuidCode != -1) {
                codes.add(uuidCode);
            }

            // Advances past skipped types too. E.g. record 02 01 06 03 03 xx yy: the first field
            // moves pointer from 0 to 3, the field at 3 has type 03 with code bytes at 5 and 6,
            // then pointer becomes 7 and the loop ends.
            pointer += len + 1;
        }

        return codes;
    }

    @Nullable
    public static SensorType getSensorTypeFromScanRecord(byte[] scanRecord) {
        Collection<Integer> uuidCodes = getServiceUuidCodesFromScanRecord(scanRecord);
        return getSensorTypeFromServiceUuidCodes(uuidCodes);
    }

    private static int getUuidCode(@NonNull UUID uuid) {
        // Characters 4 to 7 of the string form are the low 16 bits of the first group, e.g.
        // "0000abcd-0000-1000-8000-00805f9b34fb" gives 0xABCD.
        String str = uuid.toString().substring(4, 8);
        return Integer.parseInt(str, 16);
    }

    @Nullable
    public static SensorType getSensorTypeFromServiceUuids(@Nullable Collection<ParcelUuid> uuids) {
        List<Integer> uuidCodes = new ArrayList<Integer>();

        // A null collection has no service UUIDs, so no sensor type can be found.
        if (uuids == null) {
            return null;
        }
        for (ParcelUuid uuid : uuids) {
            uuidCodes.add(getUuidCode(uuid.getUuid()));
        }

        return getSensorTypeFromServiceUuidCodes(uuidCodes);
    }

    @Nullable
    private static SensorType getSensorTypeFromServiceUuidCodes(
            @NonNull Collection<Integer> uuidCodes) {
        // The first match in this order wins, so a device listing both HEARTRATE and
        // CYC_POWER_METER services is reported as HEARTRATE.
        if (uuidCodes.contains(BTLEService.Type.HEARTRATE.getCode())) {
            return SensorType.HEARTRATE;
        } else if (uuidCodes.contains(BTLEService.Type.CYC_SPEED_CADENCE.getCode())) {
            return SensorType.BIKE_SPEED_CADENCE;
        } else if (uuidCodes.contains(BTLEService.Type.CYC_POWER_METER.getCode())) {
            return SensorType.BIKE_POWER;
        } else if (uuidCodes.contains(BTLEService.Type.DISPLAY.getCode())) {
            return SensorType.DISPLAY;
        } else if (uuidCodes.contains(BTLEService.Type.RUN_SPEED_CADENCE.getCode())) {
            return SensorType.FOOTPOD;
        } else if (uuidCodes.contains(BTLEService.Type.BOLT.getCode())) {
        	// When the feature is off the method returns null at once, so a device listing both
        	// BOLT and GYMCONNECT services is not reported as FITNESS_EQUIP.
        	if (Features.isEnabled(Features.Type.DEVICE_BOLT)) {
				return SensorType.BOLT;
			} else {
				// Bolt not enabled - ignore it
				return null;
			}
        } else if (uuidCodes.contains(BTLEService.Type.GYMCONNECT.getCode())) {
            return SensorType.FITNESS_EQUIP;
        }

        return null;
    }
}
