/*
 * Defines the configuration capability for a Bolt device. It holds code-backed enums for config
 * items, modes and result codes, an immutable tile-pack status value, a Listener for responses,
 * and the methods that send, read and listen for these settings. Every enum keeps an int code
 * separate from its ordinal, and fromCode turns a raw code back into a constant, returning null
 * when nothing matches. Most enums build a SparseArray lookup once, in a static block that rejects
 * duplicate codes; the rest scan VALUES linearly. Setting values are typed as Object in both
 * directions.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.util.SparseArray;

import com.ralrevio.connector.capabilities.Capability;

public interface BoltCfg extends Capability {
	
	/**
	 * isComplete is true only for COMPLETE, and fromCode returns null for any code other than 0 or
	 * 1, since SparseArray.get yields null for a missing key.
	 */
	enum BFirstRunState {
		NOT_DONE(0),
		COMPLETE(1);
		
		public static BFirstRunState fromCode(int b) {
			return CODE_LOOKUP.get(b);
		}
		
		public int getCode() {
			return code;
		}
		
		public boolean isComplete() {
			return this == COMPLETE;
		}
		
		/**
		 * Filled by the static block below. The field must stay declared above that block, because
		 * static initializers run in text order and the block would otherwise find a null map.
		 */
		private static SparseArray<BFirstRunState> CODE_LOOKUP = new SparseArray<BFirstRunState>();
		static {
			for (BFirstRunState e : values()) {
				// indexOfKey is negative when the key is absent, so a non-negative result means
				// two constants share a code. The AssertionError then fails class initialization
				// instead of letting put silently replace the earlier constant.
				if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
					throw new AssertionError("Non unique code " + e.code);
				}
				CODE_LOOKUP.put(e.code, e);
			}		
		}
		
		private final int code;
		private BFirstRunState(int code) {
			this.code = code;
		}
	}
	
	enum BUpgradeAction {
		CHECK(0),
		DOWNLOAD(1),
		INSTALL(2),
		NONE(3);
		
		/**
		 * Caches values() once, since each values() call returns a fresh array copy. The static
		 * block iterates this array, so it has to be declared before that block.
		 */
		public static final BUpgradeAction[] VALUES = values();

		public int getCode() {
			return code;
		}
		
		public static BUpgradeAction fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
		
		private static SparseArray<BUpgradeAction> CODE_LOOKUP = new SparseArray<BUpgradeAction>();
		static {
			for (BUpgradeAction e : VALUES) {
				if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
					throw new AssertionError("Non unique code " + e.code);
				}
				CODE_LOOKUP.put(e.code, e);
			}		
		}
		
		private final int code;
		private BUpgradeAction(int code) {
			this.code = code;
		}
	}
	
	enum BUpgradeState {
		UNKNOWN(0),
		CHECKING(1),
		UP_TO_DATE(2),
		DOWNLOADING(3),
		AVAILABLE(4),
		READY_TO_INSTALL(5);
		
		public static final BUpgradeState[] VALUES = values();
		
		public static BUpgradeState fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * Maps each state to the action to offer next: UNKNOWN and UP_TO_DATE give CHECK,
		 * AVAILABLE gives DOWNLOAD, READY_TO_INSTALL gives INSTALL, and CHECKING and DOWNLOADING
		 * give NONE.
		 */
		public BUpgradeAction getUpgradeAction() {
			switch(this) {
			case UNKNOWN:
				return BUpgradeAction.CHECK;
			case CHECKING:
				return BUpgradeAction.NONE;
			case UP_TO_DATE:
				return BUpgradeAction.CHECK;
			case DOWNLOADING:
				return BUpgradeAction.NONE;
			case AVAILABLE:
				return BUpgradeAction.DOWNLOAD;
			case READY_TO_INSTALL:
				return BUpgradeAction.INSTALL;
			}
			// Reached only if a constant is added without a matching case. The switch has no
			// default, so the compiler needs this throw to end the method.
			throw new AssertionError(name());
		}
		
		private static SparseArray<BUpgradeState> CODE_LOOKUP = new SparseArray<BUpgradeState>();
		static {
			for (BUpgradeState e : VALUES) {
				if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
					throw new AssertionError("Non unique code " + e.code);
				}
				CODE_LOOKUP.put(e.code, e);
			}		
		}
		
		private final int code;
		private BUpgradeState(int code) {
			this.code = code;
		}
	}
	
	enum BBacklightCfg {
		ON(0), 
		BUTTON(1), 
		OFF(2);
		
		public static final BBacklightCfg[] VALUES = values();
		
		public static BBacklightCfg fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
		
		public int getCode() {
			return code;
		}
		
		private static SparseArray<BBacklightCfg> CODE_LOOKUP = new SparseArray<BBacklightCfg>();
		static {
			for (BBacklightCfg e : VALUES) {
				if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
					throw new AssertionError("Non unique code");
				}
				CODE_LOOKUP.put(e.code, e);
			}		
		}

		private final int code;
		private BBacklightCfg(int code) {
			this.code = code;
		}
	}

	enum BLedModeOverride {
		OFF(0),
		SEGMENTS_AHEAD_BEHIND(1);
		
		public static final BLedModeOverride[] VALUES = values();
		
		public static BLedModeOverride fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
		
		public int getCode() {
			return code;
		}
		
		private static SparseArray<BLedModeOverride> CODE_LOOKUP = new SparseArray<BLedModeOverride>();
		static {
			for (BLedModeOverride e : VALUES) {
				if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
					throw new AssertionError("Non unique code");
				}
				CODE_LOOKUP.put(e.code, e);
			}		
		}

		private final int code;
		private BLedModeOverride(int code) {
			this.code = code;
		}
	}

	/**
	 * Constants are declared in a different order from their codes, so ordinal() and getCode()
	 * differ. For example, SPD_COMPARE has ordinal 5 but code 1, and fromCode(1) returns
	 * SPD_COMPARE. Use the code, not the ordinal, when converting.
	 */
	enum BLedMode {
		HR_COMPARE(3),
		HR_ZONE(6),
		OFF(0),
		PWR_COMPARE(2),
		PWR_ZONE(5),
		SPD_COMPARE(1),
		SPD_ZONE(4);
		
		public static final BLedMode[] VALUES = values();
		
		public static BLedMode fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
		
		public int getCode() {
			return code;
		}
		
		private static SparseArray<BLedMode> CODE_LOOKUP = new SparseArray<BLedMode>();
		static {
			for (BLedMode e : VALUES) {
				if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
					throw new AssertionError("Non unique code");
				}
				CODE_LOOKUP.put(e.code, e);
			}		
		}

		private final int code;
		private BLedMode(int code) {
			this.code = code;
		}
	}

	/**
	 * Codes are not declared in numeric order and have a gap: no constant uses 3, so fromCode(3)
	 * returns null. DND_END_TIME_OLD keeps code 16 registered although deprecated, so 16 still
	 * resolves, and reusing it would trip the duplicate check.
	 */
	enum BBoltCfg {
		BACKLIGHT(0),
		AUTO_UPLOAD(1),
		BOLT_BATTERY(2),
		LED_MODE(4),
		TOP_LED_WORKOUT(5),
		TOP_LED_NOTIF(6),
		TOP_LED_NAV(7),
		MUTE(18),
		AUTO_SHUTDOWN_DURATION(17),
		LED_MODE_OVERRIDE(21),
		KICKR_MODE_OVERRIDE_ALLOWED(20),
		BOLTAPP_VERSION(19),
		ZOOM_MIN_LEVEL(22),
		FIRST_RUN_STATE(23),
		AUTO_LAP_CFG(24),
		AUTO_LAP_DIST(25),
		AUTO_LAP_TIME(26),
		
		BUZZ_WORKOUT(8),
		BUZZ_NOFIF(9),
		BUZZ_NAV(10),
		BUZZ_MARIO(11),
		
		ALERT_PHONE(13),
		ALERT_MSG(14),
		ALERT_EMAIL(15),
		
		@Deprecated DND_END_TIME_OLD(16),
		AUTO_PAUSE_SPEED(12),
		BACKLIGHT_DURATION_SEC(27),
		UPGRADE_STATE(28),
		UPGRADE_DOWNLOAD_PERCENT(29),
		DND_END_TIME(30),
		DND_INTERVAL(31),
		FOLLOW_WITH_HEADING(32),
		SEGMENTS_ENABLED(33),
		SEGMENTS_AUTO_PAGE_CHANGE(34),
		SEGMENTS_NOTIFICATIONS(35),
		SEGMENTS_LEDS(36),
		SEGMENTS_MUTED(37),
		WORKOUT_TYPE(38),
		USER_OUTDOOR_MODE(39),
		ROUTE_ID(40),
		PAGE_DEFN(41);

		public static final BBoltCfg[] VALUES = values();
		
		public static BBoltCfg fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
		
		public int getCode() {
			return code;
		}
		
		private static SparseArray<BBoltCfg> CODE_LOOKUP = new SparseArray<BBoltCfg>();
		static {
			for (BBoltCfg e : VALUES) {
				if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
					throw new AssertionError("Non unique code");
				}
				CODE_LOOKUP.put(e.code, e);
			}		
		}

		private final int code;
		private BBoltCfg(int code) {
			this.code = code;
		}
	}
	
	/**
	 * Codes are written in hex and skip 0x0E, 0x10, 0x12, 0x15, 0x21 and 0x29. For example,
	 * fromCode(0x0F) gives LIFESTYLE, while fromCode(0x0E) gives null.
	 */
	enum BCompCfg {
		HEIGHT_CM(0x01),
		WEIGHT_HG(0x02),
		DOB(0x03),
		MALE(0x04),
		METRIC_SPEED_DISTANCE(0x05),
		LOCALE(0x06),
		POWER_FTP(0x07),
		HR_RESTING(0x08),
		HR_ZONE_1_CEIL(0x09),
		HR_ZONE_2_CEIL(0x0A),
		HR_ZONE_3_CEIL(0x0B),
		HR_ZONE_4_CEIL(0x0C),
		HR_MAX(0x0D),
		LIFESTYLE(0x0F),
		TIME_FMT(0x11),
		HR_BURN_RATE(0x13),
		HR_BURST_RATE(0x14),
		PHONE_BATTERY(0x16),
		BOLT_TIME(0x17),
		BOLT_TIME_ZONE(0x18),
		SPD_ZONE_1_CEIL(0x19),
		SPD_ZONE_2_CEIL(0x1A),
		SPD_ZONE_3_CEIL(0x1B),
		SPD_ZONE_4_CEIL(0x1C),
		PWR_ZONE_1_CEIL(0x1D),
		PWR_ZONE_2_CEIL(0x1E),
		PWR_ZONE_3_CEIL(0x1F),
		PWR_ZONE_4_CEIL(0x20),
		USER_PROFILE(0x22),
		METRIC_ELEVATION(0x23),
		METRIC_TEMPERATURE(0x24),
		METRIC_WEIGHT(0x25),
		PWR_ZONE_5_CEIL(0x26),
		PWR_ZONE_6_CEIL(0x27),
		PWR_ZONE_7_CEIL(0x28),		
		PWR_ZONE_COUNT(0x2A);
		
		public static final BCompCfg[] VALUES = values();
		
		public static BCompCfg fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}
		
		public int getCode() {
			return code;
		}
		
		private static SparseArray<BCompCfg> CODE_LOOKUP = new SparseArray<BCompCfg>();
		static {
			for (BCompCfg e : VALUES) {
				if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
					throw new AssertionError("Non unique code " + e.code);
				}
				CODE_LOOKUP.put(e.code, e);
			}		
		}

		private final int code;
		private BCompCfg(int code) {
			this.code = code;
		}
		
	}
	
	enum BDisplayCfgResult {
		OK(0), PACKET_RCVD(1), OUT_OF_SEQUENCE(2), DECODING_ERROR(3);
		
		public static final BDisplayCfgResult[] VALUES = values();

		public int getCode() {
			return code;
		}
		/**
		 * PACKET_RCVD also makes this false, not only the two error results.
		 */
		public boolean ok() {
			return this == OK;
		}
		/**
		 * Scans VALUES in order and returns the first match, or null after at most four
		 * comparisons, instead of using a SparseArray like the enums above.
		 */
		public static BDisplayCfgResult fromCode(int code) {
			for (BDisplayCfgResult result : VALUES) {
				if (result.code == code) {
					return result;
				}
			}
			return null;
		}
		

		private final int code;
		private BDisplayCfgResult(int code) {
			this.code = code;
		}
	}
	
	/**
	 * Immutable snapshot of one map tile pack: every field is final and set once in the
	 * constructor.
	 */
	class BTilePackStatus {
		
		/**
		 * Codes 0 to 4 plus the separate 100 and 101 are matched by a linear scan, and any other
		 * code gives null.
		 */
		public static enum State {
			NONE(0), 
			SAVED(1), 
			FAILED(2), 
			DOWNLOADING(3), 
			QUEUED(4),
			REQUESTED_DOWNLOAD(100),
			REQUESTED_DELETE(101);
			
			public static final State[] VALUES = values();
			
			public static State fromCode(int code) {
				for (State e : VALUES) {
					if (e.code == code) {
						return e;
					}
				}
				return null;
			}
			
			public int getCode() {
				return code;
			}
			
			private final int code;
			private State(int code) {
				this.code = code;
			}
		}
		
		private final long tilePackId;
		private final State state;
		/**
		 * Stored as a signed byte, so it holds -128 to 127.
		 */
		private final byte progress;
		private final int version;
		
		/**
		 * The parameter order is id, state, version, progress, which differs from the field order.
		 * If both the version and progress arguments are bytes, swapping them still compiles
		 * unnoticed.
		 */
		public BTilePackStatus(long tilePackId, State state, int version, byte progress) {
			this.tilePackId = tilePackId;
			this.state = state;
			this.progress = progress;
			this.version = version;
		}
		
		public byte getProgress() {
			return progress;
		}
		
		public State getState() {
			return state;
		}
		
		public long getTilePackId() {
			return tilePackId;
		}

		public int getVersion() {
			return version;
		}

		public boolean isSaved() {
			return state == State.SAVED;
		}
		
		/**
		 * True for every state except NONE and SAVED, so FAILED counts as active alongside the
		 * in-progress and requested states. A null state makes the switch throw
		 * NullPointerException.
		 */
		public boolean isActive() {
			switch (state) {
			case FAILED:	
			case DOWNLOADING:
			case QUEUED:
			case REQUESTED_DOWNLOAD:
			case REQUESTED_DELETE:
				return true;
			default:
				return false;
			}
		}
		
		@Override
		public String toString() {
			return "BoltCfg.BTilePackStatus [tilePackId=" + tilePackId + ", state="
					+ state + ", version=" + version
					+ ", progress=" + progress + "]";
		}

	}
	
	enum BMapAction {
		GET_ALL_STATUSES(0), 
		FINISHED_GET_ALL_STATUSES(1), 
		DOWNLOAD(2), 
		DELETE(3), 
		STATUS(4),
		MAPPACK_VERSION(5);
		
		public static final BMapAction[] VALUES = values();
		
		/**
		 * Linear scan over VALUES; codes outside 0 to 5 give null.
		 */
		public static BMapAction fromCode(int code) {
			for (BMapAction action : VALUES) {
				if (action.code == code) {
					return action;
				}
			}
			return null;
		}
		
		public int getCode() {
			return code;
		}

		private final int code;
		private BMapAction(int code) {
			this.code = code;
		}
	}
	
	enum BPartitionInfoCfg {
		APP_DATA_DIR(0x01),
		MAPS_DIR(0x02);
		
		public static final BPartitionInfoCfg[] VALUES = values();
		
		/**
		 * Only codes 1 and 2 are defined, so fromCode(0) returns null.
		 */
		public static BPartitionInfoCfg fromCode(int code) {
			for (BPartitionInfoCfg cfg : VALUES) {
				if (cfg.code == code) {
					return cfg;
				}
			}
			return null;
		}
		
		public int getCode() {
			return code;
		}

		private final int code;
		private BPartitionInfoCfg(int code) {
			this.code = code;
		}
	}

	/**
	 * Item ids arrive as enum constants but values arrive as untyped Object, so a receiver has to
	 * cast each value to the type its item uses.
	 */
	public interface Listener {

		void onDisplayCfgResetRsp(BDisplayCfgResult result);

		void onSetDisplayCfgRsp(int pageIndex, BDisplayCfgResult result);

		/**
		 * Display configuration is exchanged per page index as an opaque byte array.
		 */
		void onDisplayCfg(int pageIndex, byte[] gpbData);

		void onBoltCfg(BBoltCfg itemId, Object value);

		void onCompCfg(BCompCfg itemId, Object value);

		void onMapPackStatus(BTilePackStatus status);

		void onMapActionRsp(BMapAction action, long tilePackId, Object value);

		void onPartitionInfoRsp(BPartitionInfoCfg cfg, long available, long total);

		void onUpgradeActionRsp(BUpgradeAction action, boolean installed);

		void onSensorCfg(BSensorCfg itemId, int sensorId, Object value);

	}

	void addListener(Listener listener);

	void removeListener(Listener listener);

	/**
	 * Bolt, comp and sensor settings each have a send-get, a send-set and a plain get. Only the
	 * send methods return a boolean; the plain get returns an Object.
	 */
	Object getBoltCfg(BBoltCfg cfg);

	boolean sendSetBoltCfg(BBoltCfg cfg, Object value);

	boolean sendGetBoltCfg(BBoltCfg cfg);
	
	boolean sendSetCompCfg(BCompCfg cfg, Object value);

	boolean sendGetCompCfg(BCompCfg cfg);

	Object getCompCfg(BCompCfg cfg);

	boolean sendDisplayCfgReset();

	boolean sendSetDisplayCfg(int pageIndex, byte[] gpbData);

	boolean sendGetDisplayCfg(int pageIndex);

	byte[] getDisplayCfg();

	BTilePackStatus getMapTilePackStatus(long tilePackId);

	boolean sendMapAction(BMapAction action, long tilePackId);

	void startCapturingMapTilePackStatus();

	void endCapturingMapTilePackStatus();

	boolean sendGetPartitionInfo(BPartitionInfoCfg cfg);

	boolean sendUpgradeAction(BUpgradeAction action);

	/**
	 * Sensor settings take a sensorId alongside the item, so each BSensorCfg value is addressed
	 * per sensor, as in onSensorCfg.
	 */
	boolean sendSetSensorCfg(BSensorCfg itemId, int sensorId, Object value);

	boolean sendGetSensorCfg(BSensorCfg itemId, int sensorId);

	Object getSensorCfg(BSensorCfg itemId, int sensorId);
	
	/**
	 * DISPLAY_NAME (0x01) is declared before WHEEL_CIRC_MM (0x00), so ordinal and code differ for
	 * both. fromCode(0) returns WHEEL_CIRC_MM.
	 */
	enum BSensorCfg {
		
		DISPLAY_NAME(0x01),
		WHEEL_CIRC_MM(0x00),
		WHEEL_CIRC_AUTO_CAL(0x02),
		FRONT_GEAR_CFG(0x03),
		REAR_GEAR_CFG(0x04),
		CRANK_LENGTH_M(0x05);
		
		public static final BSensorCfg[] VALUES = values();
		
		public static BSensorCfg fromCode(int code) {
			for (BSensorCfg e : VALUES) {
				if (e.code == code) {
					return e;
				}
			}
			return null;
		}
			
		public int getCode() {
			return code;
		}

		private final int code;
		private BSensorCfg(int code) {
			this.code = code;
		}
	}

}
