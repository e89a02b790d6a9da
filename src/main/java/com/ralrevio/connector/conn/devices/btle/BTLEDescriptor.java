/*
 * Wraps a GATT descriptor whose UUID maps to a known Type and remembers the characteristic it
 * belongs to. Type maps each 16-bit code to a UUID on the standard Bluetooth base, and reads the
 * code back from the fifth to eighth hex digits of any UUID. Instances come only from create,
 * which returns null for unknown codes. Equality combines the parent characteristic UUID, the
 * descriptor UUID and the type, while matches compares the descriptor UUID alone.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BTLEDescriptor {	
	
	public enum Type {
		HRS							(0x180D),
		
		/**
		 * Because its code is 0, any UUID with 0000 in the code position resolves to NONE instead
		 * of null.
		 */
		NONE							(0x0000),
		CHARACTERISTIC_EXTENDED_PROPERTIES	(0x2900),
		CHARACTERISTIC_USER_DESCRIPTION		(0x2901),
		CLIENT_CHARACTERISTIC_CONFIGURATION	(0x2902),
		SERVER_CHARACTERISTIC_CONFIGURATION	(0x2903),
		CHARACTERISTIC_PRESENTATION_FORMAT	(0x2904),
		CHARACTERISTIC_AGGREGATE_FORMAT		(0x2905),
		VALID_RANGE							(0x2906),
		EXTERNAL_REPORT_REFERENCE			(0x2907),
		REPORT_REFERENCE					(0x2908),		
		NUMBER_OF_DIGITS					(0x2909),		
		TRIGGER_SETTING						(0x290A);
		
		private static final Map<Type, UUID> BT_UUID_LOOKUP = new HashMap<Type, UUID>();
	    private static final SparseArray<Type> CODE_LOOKUP = new SparseArray<Type>();

		static {
			// Builds both lookups once; for example, 0x2902 becomes
			// 00002902-0000-1000-8000-00805f9b34fb.
			for (Type type : Type.values()) {
				final int code = type.getCode();
				CODE_LOOKUP.put(code, type);
				String hex = String.format("%04x", code).toUpperCase(Locale.US);
				BT_UUID_LOOKUP.put(type, UUID.fromString("0000" + hex + "-0000-1000-8000-00805f9b34fb"));
			}
		}
		
		public UUID getBlutoothBasedUuid() {
			return BT_UUID_LOOKUP.get(this);
		}
		
		private final int code;

		private Type(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static Type fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}

		/**
		 * Only the code digits matter: 00002902-0000-1000-8000-00805f9b34fb yields "2902", which
		 * is 0x2902, CLIENT_CHARACTERISTIC_CONFIGURATION; a code with no constant gives null.
		 */
		public static Type fromUuid(UUID uuid) {
			String str = uuid.toString();
			str = str.substring(4, 8);
			int code = Integer.parseInt(str, 16);
			return fromCode(code);
		}
		
		/**
		 * True exactly when the UUID's code digits parse to 0x2902, whatever the rest of the UUID
		 * is.
		 */
		public static boolean isClientConfigDecriptor(UUID uuid) {
			return Type.fromUuid(uuid) == CLIENT_CHARACTERISTIC_CONFIGURATION;
		}
	}
	
	private final BluetoothGattDescriptor mRawDescriptor;
	private final BluetoothGattCharacteristic mRawCharacteristic;
	
	private final Type mType;
	
	private BTLEDescriptor(BluetoothGattDescriptor rawDescriptor, Type type) {
		
		mRawDescriptor = rawDescriptor;
		// The parent characteristic is captured once here and feeds both equals and hashCode.
		mRawCharacteristic = mRawDescriptor.getCharacteristic();
		mType = type;
	}
		
	/**
	 * Descriptors are equal only if their parent characteristic UUIDs, their own UUIDs and their
	 * types all match; the same descriptor UUID under another characteristic is not equal.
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
		BTLEDescriptor other = (BTLEDescriptor) obj;
		if (mRawCharacteristic == null) {
			if (other.mRawCharacteristic != null) {
				return false;
			}
		} else if (!mRawCharacteristic.getUuid().equals(other.mRawCharacteristic.getUuid())) {
			return false;
		}
		if (mRawDescriptor == null) {
			if (other.mRawDescriptor != null) {
				return false;
			}
		} else if (!mRawDescriptor.getUuid().equals(other.mRawDescriptor.getUuid())) {
			return false;
		}
		if (mType != other.mType) {
			return false;
		}
		return true;
	}
	
	public BluetoothGattDescriptor getRawDescriptor() {
		return mRawDescriptor;
	}
	
	public Type getType() {
		return mType;
	}
	
	public UUID getUuid() {
		return mRawDescriptor.getUuid();
	}

	/**
	 * Hashes the same three parts that equals compares, so equal descriptors share a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mRawCharacteristic == null) ? 0 : mRawCharacteristic.getUuid().hashCode());
		result = prime * result + ((mRawDescriptor == null) ? 0 : mRawDescriptor.getUuid().hashCode());
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		return result;
	}
	
	public boolean isType(Type type) {
		return mType.equals(type);
	}

	/**
	 * Unlike equals, this ignores the parent characteristic and the type.
	 */
	public boolean matches(BluetoothGattDescriptor descriptor) {
		return mRawDescriptor.getUuid().equals(descriptor.getUuid());
	}

	@Override
	public String toString() {
		return mType.name();
	}

	/**
	 * Returns null for an unrecognized code or for any exception, after printing the stack trace.
	 */
	public static BTLEDescriptor create(BluetoothGattDescriptor rawDescriptor) {
		try {
			final Type type = Type.fromUuid(rawDescriptor.getUuid());
			return type != null ? new BTLEDescriptor(rawDescriptor, type) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
