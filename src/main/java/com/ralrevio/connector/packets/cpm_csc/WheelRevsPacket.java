package com.ralrevio.connector.packets.cpm_csc;

public interface WheelRevsPacket {
	
	/**
	 * Wheel revolutions wrap at the full unsigned 32-bit range, which is why this and the getter
	 * use long instead of int.
	 */
	public static final long ROLLOVER_WHEEL_REVS = 4294967295L;
	
	/**
	 * Wheel ticks wrap at 16 bits like crank ticks, even though the revolution count itself is
	 * 32-bit.
	 */
	public static final int ROLLOVER_WHEEL_REVS_TICKS = 65535;
	
	public boolean hasWheelRevs();
	
	/**
	 * @return wheel revolutions
	 */
	public long getWheelRevs();
	
	/**
	 * @return wheel revolution ticks
	 */
	public int getWheelRevsTicks();
	
	/**
	 * @return wheel revolution ticks per second
	 */
	public int getWheelRevsTicksPerSecond();

	/**
	 * @return the wheel revolutions tick rollover time in milliseconds
	 */
	public int getWheelRevsTickRolloverMs();
}
