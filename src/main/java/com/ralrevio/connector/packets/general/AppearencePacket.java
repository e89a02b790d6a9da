/*
 * Decodes a GATT Appearance value into an AppearencePacket by reading one uint16 from the Decoder
 * and resolving it through the AppearenceType table. The enum's static block fills a SparseArray
 * keyed by each constant's code once, at class initialization. That makes fromCode a single
 * lookup, and the constructor relies on the table already being filled. Codes with no matching
 * constant resolve to null, and the packet stores that null as is.
 */
package com.ralrevio.connector.packets.general;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * <p>GATT Appearence Characteristic</p>
 * 
 * <p>Unknown codes decode to a null {@link AppearenceType}.</p>
 */
public class AppearencePacket extends Packet {

	public enum AppearenceType {
		UNKNOWN(0),
		GEN_PHONE(64),
		GEN_COMPUTER(128),
		GEN_WATCH(192),
		WAT_SPORTS(193), 
		GEN_CLOCK(256),
		GEN_DISP(320),
		GEN_REMOTE(384),
		GEN_EYEGLASS(448),
		GEN_TAG(512),
		GEN_KEYRING(576),
		GEN_MEDIA(640),
		GEN_BARCODE(704),
		GEN_THERMOMETER(768),
		THERMO_EAR(769),
		GEN_HRM(832),
		HRM_BELT(833),
		GEN_BLOOD_PRESSURE(896),
		BLOOD_PRESSUE_ARM(897),
		BLOOD_PRESSURE_WRITST(898),
		HID(960),
		KEYBOARD(961),
		MOUSE(962),
		JOYSTICK(963),
		GAMEPAD(964),
		DIGITIZER_TABLET(965),
		CARD_READER(966),
		DIGITAL_PEN(967),
		BARCODE_SCANNER(968),
		GEN_GLUCOSE_METER(1024),
		GEN_RUN_WALK(1088),
		RUN_WALK_INSHOE(1089),
		RUN_WALK_ON_SHOE(1090),
		RUN_WALK_ONHIP(1091),
		GEN_CYC(1152),
		CYC_COMPUTER(1153),
		CYC_SPEED(1154),
		CYC_CADENCE(1155),
		CYC_POWER(1156),
		CYC_SPEED_CADENCE(1157),
		GEN_PULSE_OXIMETER(3136), 
		FINGERTIP(3137),
		WRIST_WORN(3138),
		GEN_WEIGHT_SCALE(3200),
		GEN_OUTDOOR_SPORTS(5184),
		LOCATION_DISP_DEVICE(5185),
		LOCATION_NAVIGATION_DISP_DEVICE(5186),
		LOCATION_POD(5187),
		LOCATION_NAVIGATION_POD(5188);

		/**
		 * Filled in declaration order with no uniqueness check, so a second constant sharing a
		 * code would silently replace the first in the lookup.
		 */
		private static final SparseArray<AppearenceType> CODE_LOOKUP = new SparseArray<AppearenceType>();
		static {
			final AppearenceType[] values = AppearenceType.values();
			for (AppearenceType appearenceType : values) {
				CODE_LOOKUP.put(appearenceType.getCode(), appearenceType);
			}
		}
		
		/** @return The AppearanceType for the code or null if no match */
		public static AppearenceType fromCode(int code) {
			// For example, 193 returns WAT_SPORTS, while 195, which no constant uses, returns
			// null.
			return CODE_LOOKUP.get(code);
		}

		private final int code;

		private AppearenceType(int code) {
			this.code = code;
		}
		
		/** @return The code value that uniquely identifies this enum */
		public int getCode() {
			return code;
		}

	}
	
	private final AppearenceType appearence;
	
	public AppearencePacket(Decoder decoder) {
		super(Packet.Type.AppearencePacket);

		// Exactly two bytes are consumed; an unmatched code leaves appearence null, so
		// getAppearance and toString can report null.
		appearence = AppearenceType.fromCode(decoder.uint16());
	}
	
	/** @return The Appearance value of the Sensor */
	public AppearenceType getAppearance() {
		return appearence;
	}

	@Override
	public String toString() {
		return "AppearencePacket [appearance=" + appearence + "]";
	}
	
}
