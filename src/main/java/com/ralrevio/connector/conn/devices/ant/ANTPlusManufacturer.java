/*
 * Maps ANT+ manufacturer ids to enum constants that each carry a display name, with one lookup by
 * numeric code and one by name. A static block fills both lookups from VALUES at class load and
 * throws AssertionError if any code or any name repeats, so adding a constant with a taken code or
 * name stops the class from loading. The two lookups handle unknown input differently: fromCode
 * falls back to INVALID, while fromKey returns null.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.util.SparseArray;

import com.garmin.fit.Manufacturer;

import java.util.HashMap;
import java.util.Map;

public enum ANTPlusManufacturer {

	ACE_SENSOR(43, "Ace Sensor Inc."),
	ACORN_PROJECTS_APS(79, "Acorn Projects ApS"),
	ACTIGRAPHCORP(5759, "ActiGraph"),
	ALATECH_TECHNOLOGY_LTD(58, "Alatech Technology Ltd."),
	ARCHINOETICS(34, "Archinoetics"),
	A_AND_D(21, "A&D"),
	BEURER(19, "Beurer"),
	BF1SYSTEMS(47, "bf1systems"),
	BKOOL(67, "Bkool"),
	BONTRAGER(81, "Bontrager"),
	BREAKAWAY(57, "Breakaway"),
	BRIM_BROTHERS(44, "Brim Brothers"),
	CARDIOSPORT(20, "Cardiosport"),
	CATEYE(68, "CatEye"),
	CICLOSPORT(77, "CicloSport"),
	CITIZEN_SYSTEMS(36, "Citizen Systems"),
	CLEAN_MOBILE(26, "Clean Mobile"),
	CONCEPT2(40, "Concept2"),
	DAYTON(4, "Dayton"),
	DEXCOM(31, "Dexcom"),
	DYNASTREAM(15, "Dynastream"),
	DYNASTREAM_OEM(13, "Dynastream OEM"),
	ECHOWELL(12, "Echowell"),
	ELITE(86, "Elite"),
	GARMIN(1, "Garmin"),
	GARMIN_FR405_ANTFS(2, "Garmin FR405"),
	GEONAUTE(61, "Geonaute"),
	GPULSE(25, "G.Pulse"),
	HMM(22, "HMM"),
	HOLUX(39, "Holux"),
	IBIKE(8, "iBike"),
	IDT(5, "IDT"),
	ID_BIKE(62, "IDbike"),
	IFOR_POWELL(54, "Ifor Powell"),
	LEMOND_FITNESS(30, "Lemond Fitness"),
	LIFEBEAM(80, "LifeBEAM"),
	MAGELLAN(37, "Magellan"),
	MAGURA(84, "Magura"),
	MAXWELL_GUIDER(55, "Maxwell Guider"),
	METALOGICS(50, "MetaLogics"),
	METRIGEAR(17, "MetriGear"),
	MIO_TECHNOLOGY_EUROPE(59, "Mio Technology"),
	MOXY(76, "Moxy"),
	NAUTILUS(14, "Nautilus"),
	NORTH_POLE_ENGINEERING(66, "North Pole Engineering"),
	OCTANE_FITNESS(33, "Octane Fitness"),
	ONE_GIANT_LEAP(42, "One Giant Leap"),
	OSYNCE(38, "o-synce"),
	PEAKSWARE(28, "Peaksware"),
	PEDAL_BRAIN(27, "Pedal Brain"),
	PERCEPTION_DIGITAL(46, "Perception Digital"),
	PERIPEDAL(72, "PeriPedal"),
	PHYSICAL_ENTERPRISES(65, "Physical Enterprises"),
	PIONEER(48, "Pioneer"),
	POWERBAHN(78, "POWERbahn"),
	QUARQ(7, "Quarq"),
	ROTOR(60, "Rotor"),
	SARIS(9, "Saris"),
	SAXONAR(29, "Saxonar"),
	SCOSCHE(83, "Scosche"),
	SEIKO_EPSON(52, "Seiko Epson"),
	SEIKO_EPSON_OEM(53, "Seiko Epson OEM"),
	SIGMASPORT(70, "SIGMA SPORT"),
	SPANTEC(49, "Spantec"),
	SPARK_HK(10, "Spark Technology Limited"),
	SPECIALIZED(63, "Specialized"),
	SRM(6, "SRM"),
	STAGES_CYCLING(69, "Stages Cycling"),
	STAR_TRAC(56, "Star Trac"),
	SUUNTO(23, "Suunto"),
	TANITA(11, "Tanita"),
	THE_HURT_BOX(35, "The Hurt Box"),
	THITA_ELEKTRONIK(24, "Thita Elektronik"),
	TIMEX(16, "Timex"),
	TOMTOM(71, "TomTom"),
	WAHOO_FITNESS(32, "Wahoo Fitness"),
	WATTBIKE(73, "Wattbike"),
	WELLGO(82, "Wellgo"),
	WOODWAY(85, "Woodway"),
	WTEK(64, "WTEK"),
	XELIC(18, "Xelic"),
	XPLOVA(45, "Xplova"),
	ZEPHYR(3, "Zephyr"),
	_4IIIIS(51, "4iiii Innovations"),
	NIELSEN_KELLERMAN(87, "Nielsen Kellerman"),
	DK_CITY(88, "DK City"),
	TACX(89, "TACX"),
	DIRECTION_TECHNOLOGY(90, "Direction Technology"),
	MAGTONIC(91, "Magtonic"),
	_1PARTCARBON(92, "1partCarbon"),
	INSIDE_RIDE_TECHNOLOGIES(93, "Inside Ride Technologies"),
	SOUND_OF_MOTION(94, "Sound of Motion"),
	STRYD(95, "Stryd"),
	ICG(96, "ICG"),
	MI_PULSE(97, "Mi Pulse"),
	BSX_ATHLETICS(98, "BSX Athletics"),
	LOOK(99, "Look"),
	HEALTHANDLIFE(257, "Health and Life"),
	LEZYNE(258, "Lezyne"),
	SCRIBE_LABS(259, "Scribe Labs"),
	ZWIFT(260, "Zwift"),
	WATTEAM(261, "Watteam"),
	RECON(262, "Recon Instruments"),
	FAVERO_ELECTRONICS(263, "Favero Electronics"),
	DYNOVELO(264, "Dynovelo"),
	STRAVA(265, "Strava"),
	/**
	 * Lookups go by value, so a constant's place in the list does not matter; only its code and
	 * key must be unique.
	 */
	DEVELOPMENT(255, "Development"),
	/**
	 * The fallback that fromCode returns for unlisted ids; its code comes from the FIT library's
	 * Manufacturer.INVALID, so if that ever equals a listed code the static block throws at load.
	 */
	INVALID(Manufacturer.INVALID, "");
	
	public static final ANTPlusManufacturer[] VALUES = ANTPlusManufacturer.values();

	/**
	 * Declared above the static block so that it is created before the block fills it, as static
	 * initialisers run in textual order.
	 */
	private static SparseArray<ANTPlusManufacturer> CODE_LOOKUP = new SparseArray<ANTPlusManufacturer>();
	/**
	 * Keyed by the display name exactly as written, so lookups are case-sensitive.
	 */
	private static Map<String, ANTPlusManufacturer> KEY_LOOKUP = new HashMap<String, ANTPlusManufacturer>();

	private final int code;
	private final String key;

	private ANTPlusManufacturer(int code, String key) {
		this.code = code;
		this.key = key;
	}

	public int getCode() {
		return code;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The result is never null: code 32 gives WAHOO_FITNESS, while an unlisted code such as 100
	 * gives INVALID.
	 */
	public static ANTPlusManufacturer fromCode(int code) {
		ANTPlusManufacturer manufacturer = CODE_LOOKUP.get(code);
		if (manufacturer != null)
			return manufacturer;

		return ANTPlusManufacturer.INVALID;
	}

	/**
	 * Matches the display key exactly and returns null when nothing matches: "Garmin" gives
	 * GARMIN, but "garmin" or "GARMIN" gives null, so callers must check.
	 */
	public static ANTPlusManufacturer fromKey(String key) {
		return KEY_LOOKUP.get(key);
	}

	static {
		for (ANTPlusManufacturer info : VALUES) {

			// SparseArray.put silently replaces an existing entry, so the code is checked before
			// it is inserted.
			if (CODE_LOOKUP.indexOfKey(info.code) >= 0)
				throw new AssertionError("Non unique code " + info.code);

			CODE_LOOKUP.put(info.code, info);

			// HashMap.put returns the value it replaced, so a non-null result means two constants
			// share a display name; the message does not say which name.
			if (KEY_LOOKUP.put(info.key, info) != null)
				throw new AssertionError("Non unique key");
		}
	}
}
