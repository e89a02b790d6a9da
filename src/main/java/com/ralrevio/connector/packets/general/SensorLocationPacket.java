/*
 * Decodes a one-byte GATT Sensor Location code into a SensorLocationPacket through the static
 * decode factory. The SensorLocation enum builds a code-to-constant SparseArray once, at class
 * initialization. decode uses it to reject unknown codes by returning null, so any packet decode
 * creates holds a non-null location. The constants are listed out of numeric code order, but
 * lookups go by code, so their order does not matter.
 */
package com.ralrevio.connector.packets.general;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * <p>GATT Sensor Location Characteristic</p>
 * <p>Informs the SRC where the sensor is located during data collection</p>
 */
public class SensorLocationPacket extends Packet {

	private final static Logger L = new Logger("SensorLocationPacket"); 

	public static enum SensorLocation {
		CHAINSTAY(11), 
		CHEST(14), 
		FRONT_HUB(9), 
		FRONT_WHEEL(4), 
		HIP(3), 
		IN_SHOE(2), 
		LEFT_CRANK(5), 
		LEFT_PEDAL(7), 
		OTHER(0), 
		REAR_DROPOUT(10),
		REAR_HUB(13), 
		REAR_WHEEL(12), 
		RIGHT_CRANK(6), 
		RIGHT_PEDAL(8), 
		TOP_OF_SHOE(1);

		public final static SensorLocation[] VALUES = values(); 

		private static SparseArray<SensorLocation> CODE_LOOKUP = new SparseArray<SensorLocation>();
		
		static {
			for (SensorLocation e : values()) {
				// A repeated code fails class initialization with an AssertionError, instead of
				// letting the later constant overwrite the earlier one.
				if (CODE_LOOKUP.indexOfKey(e.code) >= 0)
					throw new AssertionError("Non unique code " + e.code);
				CODE_LOOKUP.put(e.code, e);
			}
		}
		
		public static SensorLocation fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
		
		private final int code;
		
		private SensorLocation(int code) {
			this.code = code;
		}
			
		public int getCode() {
			return code;
		}
	}
	
	private final SensorLocation sensorLocation;
	
	public SensorLocationPacket(SensorLocation sensorLocation) {
		super(Packet.Type.SensorLocationPacket);
		
		this.sensorLocation = sensorLocation;
	}
	
	/** @return Location of the sensor */
	public SensorLocation getSensorLocation() {
		return sensorLocation;
	}

	@Override
	public String toString() {
		return "SensorLocationPacket [" + sensorLocation + "]";
	}
	
	/** 
	 * @return A decoded SensorLocationPacket or null if there was an errors during decoding 
	 */
	public static SensorLocationPacket decode(Decoder decoder) {
		
		try {
			
			final int sensorLocationCode = decoder.uint8(); // uint8_t	sensorlocation
			
			final SensorLocation sensorLocation = SensorLocation.fromCode(sensorLocationCode);

			// A code such as 15, which no constant uses, is logged and yields null rather than a
			// packet with a null location.
			if (sensorLocation == null) {
				L.e("decode invalid sensorLocationCode", sensorLocationCode);
				return null;
			}
			
			return new SensorLocationPacket(sensorLocation);
			
		} catch (Exception e) {
			L.e("decode Exception", e);
			e.printStackTrace();
			return null;
		}
	}
	
}
