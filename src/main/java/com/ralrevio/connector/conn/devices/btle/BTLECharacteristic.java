/*
 * Wraps an Android GATT characteristic whose UUID maps to a known Type, along with a private copy
 * of its value for decoding and the descriptors that BTLEDescriptor.create recognizes. Type reads
 * a characteristic's code from the fifth to eighth hex digits of its UUID and builds two UUID
 * forms for each code. Instances come only from create, which returns null when the UUID maps to
 * no Type. Equality and hashing use only the characteristic UUID. Every call to decode rewinds and
 * returns the same Decoder, so all callers share its read position.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.util.Convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BTLECharacteristic {
	
	private final Logger L = new Logger("BTLECharacteristic");
	
	/**
	 * Each constant holds a 16-bit code. Constants given a full UUID string keep only the code
	 * taken from that string, so UUID lookups ignore every other digit.
	 */
	public enum Type {
		
		GENERAL_APPEARANCE					(0x2A01),
		GENERAL_PERIPHERAL_PRIVACY_FLAG		(0x2A02),
		GENERAL_DEVICE_NAME					(0x2A00),
		GENERAL_RECONNECTION_ADDRESS		(0x2A03),
		GENERAL_PERIPHERAL_PREF_CONN_PARAMS	(0x2A04),
		GENERIC_SERVICE_CHANGED				(0x2A05),
		
		DEVICE_MODEL_NUMBER					(0x2A24),
		DEVICE_SYSTEM_ID					(0x2A23),
		DEVICE_FIRMWARE_REV					(0x2A26),
		DEVICE_SERIAL_NUMBER				(0x2A25),
		DEVICE_HARDWARE_REV					(0x2A27),
		DEVICE_SOFTWARE_REV					(0x2A28),
		DEVICE_MANUFACTURER_NAME			(0x2A29),
		DEVICE_REGULATORY_CERT_DATA_LIST	(0x2A2A),
		DEVICE_PNP_ID						(0x2A50),
		
		BATTERY_LEVEL						(0x2A19),
		BATTERY_POWER_STATE					(0x2A1A),
		BATTERY_LEVEL_STATE					(0x2A1B),
		
		HEARTRATE_MEASUREMENT				(0x2A37),
		HEARTRATE_BODY_SENSOR_LOCATION		(0x2A38),
		
		LINKLOSS_ALERT_LEVEL				(0x2A06),
		TX_POWER_LEVEL						(0x2A07),

		THERMOMETER_MEASUREMENT				(0x2A1C),
		THERMOMETER_TYPE					(0x2A1D),
		THERMOMETER_INTERMEDIATE_TEMP		(0x2A1E),
		THERMOMETER_MEASUREMENT_INTERVAL	(0x2A21),

		BLOOD_PRESSURE_MEASUREMENT			(0x2A35),
		BLOOD_PRESSURE_FEATURE				(0x2A49),
		BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE(0x2A36),

		BLOOD_GLUCOSE_MEASUREMENT					(0x2A18),
		BLOOD_GLUCOSE_MEASUREMENT_CONTEXT			(0x2A34),
		BLOOD_GLUCOSE_FEATURE						(0x2A51),
		BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT	(0x2A52),
		
		CYC_SPEED_CADENCE_MEASUREMENT		(0x2A5B),
		CYC_SPEED_CADENCE_FEATURE			(0x2A5C),
		CYC_SPEED_CADENCE_CONTROL_POINT		(0x2A55),
		CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT(0xEB8B),
		SENSOR_LOCATION						(0x2A5D),
		
		CYC_POWER_METER_MEASUREMENT_DEPRECATED 	(0x2B00),
		CYC_POWER_METER_MEASUREMENT			(0x2A63),
		CYC_POWER_METER_CONTROL_POINT		(0x2A66),
		CYC_POWER_METER_FEATURE				(0x2A65),
		CYC_POWER_METER_WAHOO_CONTROL_POINT(0xE005),

		ENVIRONMENTAL_PRESSURE				(0x1902),
		ENVIRONMENTAL_TEMPERATURE			(0x1903),
		
		RUN_SPEED_CADENCE_MEASUREMENT		(0x2A53),
		RUN_SPEED_CADENCE_FEATURE			(0x2A54),
		RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT(0xE008),
		
		FIRMWARE_CONTROL_POINT				(0xE002),
		FIRMWARE_DEBUG		 				(0xE004),
		WAHOO_CONNECTION_CONTROL_POINT		(0xE009),
		
		DISPLAY_CONTROL_POINT				(0xE006),
		DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT(0xE00A),
		DISPLAY_WAHOO_ENVIRONMENTAL			(0xE00B),
		
		DATA_TRANSFER_CONTROL_POINT			(0xE007),
		
		SCALE_MEASUREMENT					(0x2B01),
		SCALE_CONTROL_POINT					(0xE003),
		
		TICKRX_CONTROL_POINT_LEGACY			(0xE00C),
		TICKRX_CONTROL_POINT 				(0xE011),

		TICKRX_MOTION_ANALYSIS 				(0xE00D),
		TICKRX_MOTION_ANALYSIS_CUMULATIVE 	(0xE00E),
		
		MOTION_ANALYSIS_MEASUREMENT 		(0xE010),
		
		NORDIC_DFU_CONTROL_POINT			("00001531-1212-efde-1523-785feabcd123"),
		NORDIC_DFU_PACKET					("00001532-1212-efde-1523-785feabcd123"),

		WAHOO_DFU_CONTROL_POINT				(0xE030),
		WAHOO_DFU_PACKET					(0xE02F),
		WAHOO_DFU_STATUS_REPORT				(0xE031),
		WAHOO_DFU_REVISION					(0xE032),

		SUPPORTED_NEW_ALERT_CATEGORY 		(0x2A47),		
		SUPPORTED_UNREAD_ALERT_CATEGORY 	(0x2A48),		
		NEW_ALERT 							(0x2A46),		
		ALERT_NOTIFICATION_CONTROL_POINT 	(0x2A44),

		CURRENT_TIME						(0x2A2B),
		LOCAL_TIME_INFORMATION 				(0x2A0F),

		BOLT_WIFI							(0xE018),
		BOLT_CFG							(0xE019),
		BOLT_SHARE							(0xE01A),
		BOLT_WORKOUT						(0xE01C),
		BOLT_NOTIF							(0xE022),
		BOLT_SENSOR							(0xE023),
		BOLT_FIT							(0xE027),

		GYMCONN_FE_SENSOR_MEASUREMENT_INPUT(0xE016),
		
		GYMCONN_FE_PROGRAM_NAME				(0xE01B),
		GYMCONN_FE_MEASUREMENT				(0xE01D),
		GYMCONN_FE_STATE					(0xE01E),
		GYMCONN_FE_TYPE						(0xE01F),
		GYMCONN_FE_STATE_NAME				(0xE020),
		
		GYMCONN_FE_USER_DATA_CONTROL_POINT	(0xE024),
		
		ANCS_DATA							("22eac6e9-24d6-4bb5-be44-b36ace7c7bfb"),
		ANCS_HEADER							("9fbf120d-6301-42d9-8c58-25e699a21dbd"),
		ANCS_CP								("69d1d8f3-45e1-49a8-9821-9bbdfdaad9d9");
		
		private static final SparseArray<Type> CODE_LOOKUP = new SparseArray<Type>();
	    private static final Map<Type, UUID> BT_UUID_LOOKUP = new HashMap<Type, UUID>();
	    private static final Map<Type, UUID> WF_UUID_LOOKUP = new HashMap<Type, UUID>();
		
		private final int mCode;
		
		static {
			for (Type type : Type.values()) {
				final int code = type.getCode();
				CODE_LOOKUP.put(code, type);
				String hex = String.format("%04x", code).toUpperCase(Locale.US);
				BT_UUID_LOOKUP.put(type, UUID.fromString("0000" + hex + "-0000-1000-8000-00805f9b34fb"));
				WF_UUID_LOOKUP.put(type, UUID.fromString("A026" + hex + "-0A7D-4AB3-97FA-F1500F9FEB8B"));
			}
		}

		private Type(int code) {
			mCode = code;
		}
		
		/**
		 * Only the code survives, so NORDIC_DFU_PACKET gets 0x1532 and its full string is not
		 * kept.
		 */
		private Type(String uuidString) {
			UUID uuid = UUID.fromString(uuidString);
			mCode = getUuidCode(uuid);
		}
		
		public int getCode() {
			return mCode;
		}

		/**
		 * Returns null for a code no constant uses.
		 */
		public static Type fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
		
		/**
		 * Both UUIDs the getters build for a constant resolve back to it, as does any other UUID
		 * carrying the same four digits in that position.
		 */
		public static Type fromUuid(UUID uuid) {
			return fromCode(getUuidCode(uuid));
		}
		
		/**
		 * UUID.toString gives lower-case groups laid out 8-4-4-4-12, so characters 4 to 7 are the
		 * last four digits of the first group; for 00002a37-0000-1000-8000-00805f9b34fb this
		 * yields "2a37", parsed as 0x2A37, HEARTRATE_MEASUREMENT.
		 */
		private static int getUuidCode(UUID uuid) {
			String str = uuid.toString();
			str = str.substring(4, 8);
			return Integer.parseInt(str, 16);
		}

		public UUID getWahooBasedUuid() {
			return WF_UUID_LOOKUP.get(this);
		}

		public UUID getBlutoothBasedUuid() {
			return BT_UUID_LOOKUP.get(this);
		}
		
		/**
		 * Only the two power meter control points ask for indications; every other type returns
		 * false.
		 */
		public boolean requiresIndicate() {
			switch (this) {
			case CYC_POWER_METER_CONTROL_POINT:
				return true;
			case CYC_POWER_METER_WAHOO_CONTROL_POINT:
				return true;
			default:
				return false;
			}
		}
		
		/**
		 * All listed cases fall through to one true; the firmware control point also depends on
		 * the platform API level being above 19, and the connection control point depends on
		 * productType matching one ProductType constant. All other types return false.
		 */
		public boolean requiresNotification(ProductType productType) {
			switch (this) {
			case FIRMWARE_CONTROL_POINT:
				return Build.VERSION.SDK_INT > 19;
				
			case CYC_POWER_METER_MEASUREMENT:
			case CYC_POWER_METER_MEASUREMENT_DEPRECATED:
			case CYC_SPEED_CADENCE_MEASUREMENT:
			case RUN_SPEED_CADENCE_MEASUREMENT:
			case MOTION_ANALYSIS_MEASUREMENT:
			case HEARTRATE_MEASUREMENT:
				
			case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
			case TICKRX_CONTROL_POINT:
				
			case DISPLAY_CONTROL_POINT:
			case DISPLAY_WAHOO_ENVIRONMENTAL:
			case DATA_TRANSFER_CONTROL_POINT:
			case NORDIC_DFU_CONTROL_POINT:
			case NORDIC_DFU_PACKET:
			case WAHOO_DFU_CONTROL_POINT:
			case WAHOO_DFU_PACKET:
			case WAHOO_DFU_STATUS_REPORT:
			case WAHOO_DFU_REVISION:
				
			case BOLT_WIFI:
			case BOLT_CFG:
			case BOLT_SHARE:
			case BOLT_WORKOUT:
			case BOLT_NOTIF:
			case BOLT_SENSOR:
			case BOLT_FIT:
				
			case GYMCONN_FE_MEASUREMENT:
			case GYMCONN_FE_STATE:
			case GYMCONN_FE_TYPE:
			case GYMCONN_FE_STATE_NAME:
			case GYMCONN_FE_PROGRAM_NAME:
			case GYMCONN_FE_USER_DATA_CONTROL_POINT:
				
				return true;
				
			case WAHOO_CONNECTION_CONTROL_POINT:
				return productType == ProductType.TIMEX_M054;

			default:
				return false;
			}
		}
	}
	
	private final BluetoothGattCharacteristic mRawCharacteristic;
	
	private final Type mType;
	
	/**
	 * Holds a copy of the value read at construction, so later changes to the raw characteristic's
	 * value are not seen here.
	 */
	private final Decoder mDecoder;

	/**
	 * A read-only view built once in the constructor.
	 */
	private final Collection<BTLEDescriptor> mDescriptors;
	
	private BTLECharacteristic(BluetoothGattCharacteristic rawCharacteristic, Type type) {
		mRawCharacteristic = rawCharacteristic;
		mType = type;
		
		// The value is snapshotted now; a null or empty value gives a decoder over an empty array.
		final byte[] data = rawCharacteristic.getValue();
		
		if (data != null && data.length > 0) {
			final byte[] copy = Arrays.copyOf(data, data.length);
			mDecoder = new Decoder(copy);
		} else {
			mDecoder = new Decoder(new byte[0]);
		}

		// A descriptor whose UUID maps to no BTLEDescriptor.Type is logged and skipped, so it
		// doesn't stop the characteristic from being built.
		final Collection<BTLEDescriptor> descriptors = new ArrayList<BTLEDescriptor>();
		for (BluetoothGattDescriptor descriptor : mRawCharacteristic.getDescriptors()) {
			final BTLEDescriptor btleDescriptor = BTLEDescriptor.create(descriptor);
			if (btleDescriptor != null) {
				descriptors.add(btleDescriptor);
			} else {
				L.w("construct", mType, "unsupported descriptor " + descriptor.getUuid());
			}
		}
		
		mDescriptors = Collections.unmodifiableCollection(descriptors);
		
		L.setPrefix(mType.name());
	}
	
	public boolean containsDescriptor(BTLEDescriptor.Type type) {
		return getDescriptor(type) != null;
	}
	
	/**
	 * Compares only the characteristic UUID; Type, value and descriptors are ignored, so two
	 * wrappers with the same UUID are equal whatever their values.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		BTLECharacteristic other = (BTLECharacteristic) obj;
		
		if (getUuid() == null) {
			if (other.getUuid() != null) {
				return false;
			}
		} else if (!getUuid().equals(other.getUuid())) {
			return false;
		}

		return true;
	}
	
	@Deprecated
	public byte[] getCommandResponseBytes() {
		return mDecoder.copyCmdRsp();
	}
	
	/**
	 * Linear scan that returns the first descriptor of that type in discovery order, or null when
	 * none matches.
	 */
	public BTLEDescriptor getDescriptor(BTLEDescriptor.Type type) {
		for (BTLEDescriptor btleDescriptor : mDescriptors) {
			if (btleDescriptor.isType(type)) {
				return btleDescriptor;
			}
		}
		return null;
	}
	
	public Collection<BTLEDescriptor> getDescriptors() {
		return mDescriptors;
	}
	
	@Deprecated
	public byte getOpCode() {
		return mDecoder.first();
	}
	
	public BluetoothGattCharacteristic getRawCharacteristic() {
		return mRawCharacteristic;
	}

	public Type getType() {
		return mType;
	}

	public UUID getUuid() {
		return mRawCharacteristic.getUuid();
	}

	/**
	 * Rewinds the decoder to the start of the value and returns it.
	 */
	public Decoder decode() {
		// Every caller gets this same Decoder, so a second call rewinds a reader that an earlier
		// caller may still be using.
		mDecoder.reset();
		return mDecoder;
	}

	@Deprecated
	public byte[] getValue() {
		return mDecoder.data();
	}
	
	public String getValueHumanReadable() {
		return Convert.bytesToHexString(mDecoder.data());
	}
	
	@Deprecated
	public String getValueString() {
		return mDecoder.utf8();
	}
	
	@Deprecated
	public int getValueUint16() {
		// Rewinds first, so it reads from the start of the value regardless of earlier reads on
		// the shared decoder.
		mDecoder.reset();
		return mDecoder.uint16();
	}
	
	@Deprecated
	public int getValueUint8() {
		mDecoder.reset();
		return mDecoder.uint8();
	}

	/**
	 * Uses only the UUID, in line with equals; with a null UUID the result is 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getUuid() == null) ? 0 : getUuid().hashCode());
		return result;
	}
	
	public boolean isType(BTLECharacteristic.Type type) {		
		return getType().equals(type);
	}
	
	/**
	 * Decides only from whether the client configuration descriptor is present, not from the
	 * characteristic's property bits.
	 */
	public boolean supportsNotification() {
		return getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION) != null;
	}
	
	public boolean supportsRead() {
		final int properties = mRawCharacteristic.getProperties();
		// Masks the read bit out of the property flags; any nonzero result means the
		// characteristic is readable.
		return (properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
	}
	
	@Override
	public String toString() {
		return mType.toString();
	}

	/**
	 * Returns null both for a UUID that matches no Type and for any exception during lookup or
	 * construction, after printing the stack trace.
	 */
	public static BTLECharacteristic create(BluetoothGattCharacteristic rawCharacteristic) {
		try {
			final Type type = Type.fromUuid(rawCharacteristic.getUuid());
			return type != null ? new BTLECharacteristic(rawCharacteristic, type) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
