package com.ralrevio.connector.packets.cpm_csc;

public interface CrankRevsPacket {
	
	/**
	 * Counters wrap after this value, so a delta across a rollover must be taken modulo it rather
	 * than by plain subtraction.
	 */
	public static final int ROLLOVER_CRANK_REVS = 65535;
	
	/**
	 * The tick counter wraps independently of the revolution count; both need their own rollover
	 * handling.
	 */
	public static final int ROLLOVER_CRANK_REVS_TICKS = 65535;
	
	public boolean hasCrankRevs();
	
	/**
	 * @return crank revolutions
	 */
	public int getCrankRevs();
	
	/**
	 * @return crank revolutions ticks
	 */
	public int getCrankRevsTicks();

	/**
	 * @return crank revolutions ticks per second
	 */
	public int getCrankRevsTicksPerSecond();
	
	/**
	 * @return the crank revolutions tick rollover time in milliseconds.
	 */
	public int getCrankRevsTickRolloverMs();
}
