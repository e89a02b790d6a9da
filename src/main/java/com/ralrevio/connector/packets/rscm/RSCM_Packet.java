/*
 * Carries a running speed and cadence measurement in which each optional value has a has-flag
 * saying whether it was supplied. A packet can be created empty with a timestamp and filled
 * through chainable setters that set the value and its flag together. It can also be built from
 * nullable boxed values or parsed from a raw measurement byte array. Getters and setters are
 * synchronized on the instance, so one thread can fill a packet while another reads it. Value
 * getters return the field whether or not its flag is set, so callers check the matching
 * has-method first.
 */
package com.ralrevio.connector.packets.rscm;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

/**
 * Represents the BLE measurements for an RSCM peripheral
 */
public class RSCM_Packet extends Packet {
	
	/**
	 * The setters keep distance and step counts to their low 32 bits with these masks, so the
	 * counters wrap at 0xFFFFFFFF instead of growing past it.
	 */
	public static final long	ROLLOVER_TOTAL_DISTANCE = 0xFFFFFFFFL;
	public static final long	ROLLOVER_ACCUMULATED_STEPS = 0xFFFFFFFFL;
	
	private boolean	hasCadence = false;
	private boolean	hasTotalDistance = false;
	private boolean	hasAccumulatedSteps = false;
	private boolean	hasSpeed = false;
	private boolean	hasStrideLength = false;
	private boolean	hasIsRunning = false;
	private int			cadenceRpm;
	/**
	 * Total distance in tenths of a metre, so 12.5 m is stored as 125.
	 */
	private long		totalDistance_1_10m;
	private double		speedMps;
	private double		strideLengthMeters;
	private boolean		isRunning;
	private long		accumulatedSteps;
	
	public RSCM_Packet(long timestamp) {
		super(Packet.Type.RSCM_Packet, timestamp);
	}
	
	/**
	 * Each null argument leaves its has-flag false and its field at the default value; each
	 * non-null argument is unboxed and marked present. Accumulated steps are never set by this
	 * constructor.
	 */
	public RSCM_Packet(Integer cadenceRpm, Integer runRecordingTotalStepCount, 
			Float speedMps, Float strideLengthM, Boolean isRunning)
	{
		super(Packet.Type.RSCM_Packet);
		
		if (cadenceRpm != null) {
			this.hasCadence 			= true;
			this.cadenceRpm				= cadenceRpm;
		} else {
			this.hasCadence				= false;
			@SuppressWarnings("unused")
			int dummy_cadenceRpm = 0;
		}
		if (runRecordingTotalStepCount != null) {
			this.hasTotalDistance 		= true;
			this.totalDistance_1_10m	= runRecordingTotalStepCount * 10;
		} else {
			this.hasTotalDistance		= false;
			@SuppressWarnings("unused")
			long dummy_totalDistance_1_10m = 0;
		}
		if (speedMps != null) {
			this.hasSpeed 			= true;
			this.speedMps			= speedMps;
		} else {
			this.hasSpeed			= false;
			@SuppressWarnings("unused")
			int dummy_speedMps = 0;
		}
		if (strideLengthM != null) {
			this.hasStrideLength 	= true;
			this.strideLengthMeters	= strideLengthM;
		} else {
			this.hasStrideLength	= false;
			@SuppressWarnings("unused")
			int dummy_strideLengthMeters = 0;
		}
		if (isRunning != null) {
			this.hasIsRunning		= true;
			this.isRunning			= isRunning;
		} else {
			this.hasIsRunning		= false;
			@SuppressWarnings("unused")
			boolean dummy_isRunning = false;
		}
	}

	/**
	 * Layout read here: byte 0 holds the flags, bytes 1-2 the speed and byte 3 the cadence,
	 * followed by an optional 2-byte stride and an optional 4-byte total distance. The array needs
	 * at least 4 bytes, 2 more with stride and 4 more with distance; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public RSCM_Packet(byte[] data) {
		super(Type.RSCM_Packet);

		int flags = Decode.uint8(data[0]); // flags
		// Flag bit 0 marks stride length as present and bit 1 marks total distance as present. Bit
		// 2 is the running state itself, so running is always marked as known.
		hasStrideLength = (flags & 0x01) > 0;
		hasTotalDistance = (flags & 0x02) > 0;
		// This is where the distance field starts when there is no stride; it moves to 6 below
		// when the stride takes bytes 4 and 5.
		int offset = 4;
		isRunning = (flags & 0x04) > 0;
		hasIsRunning = true;
		
		// Speed is in units of 1/256 m/s, so a raw 768 gives 3.0 m/s. Speed and cadence are always
		// present in this layout.
		speedMps = Decode.uint16(data[1], data[2]) / 256.0;
		hasSpeed = true;
		
		cadenceRpm = Decode.uint8(data[3]);
		hasCadence = true;
		
		if (hasStrideLength) {
			// Stride length is in centimetres, so a raw 150 gives 1.5 m.
			strideLengthMeters = Decode.uint16(data[4], data[5]) / 100.0;
			offset = 6;
		}

		// total distance follows the stride length when present
		if (hasTotalDistance) {
			// With flags 0x03 the distance is read from bytes 6 to 9; with flags 0x02 it is read
			// from bytes 4 to 7.
			this.totalDistance_1_10m = Decode.uint32(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
		}
	}

	public synchronized int		getInstantaneousCadenceRpm()		{ 	return this.cadenceRpm;
																	}
	public synchronized double	getSpeedMps()						{	return this.speedMps;
																	}

	public synchronized double	getInstantaneousStrideLengthMeters(){	return this.strideLengthMeters;
																	}
	public synchronized long	getTotalDistance_1_10m()			{	return this.totalDistance_1_10m;
																	}
	public synchronized long	getAccumulatedSteps()				{	return this.accumulatedSteps;
																	}

	public synchronized boolean	hasCadence()	{	return this.hasCadence;
												}
	public synchronized boolean	hasSpeed()		{	return this.hasSpeed;
												}
	public synchronized boolean	hasStrideLength()	{	return this.hasStrideLength;
												}
	public synchronized boolean	hasIsRunning()	{	return this.hasIsRunning;
												}
	public synchronized boolean	hasTotalDistance()	{	return this.hasTotalDistance;
													}
	
	public synchronized boolean	hasAccumulatedSteps()	{	return this.hasAccumulatedSteps;
														}
	
	public synchronized boolean	isRunning()		{	return this.isRunning;
												}

	public synchronized RSCM_Packet	setCadenceRpm(int instantaneousCadenceRpm)				{  this.cadenceRpm 					= instantaneousCadenceRpm;
																		this.hasCadence						= true;
																		return this;
																	}
	public synchronized RSCM_Packet	setSpeedMps(double instantaneousSpeedMps)				{   this.speedMps						= instantaneousSpeedMps;
																		this.hasSpeed						= true;
																		return this;
																	}

	public synchronized RSCM_Packet	setStrideLengthMeters(double instantaneousStrideLengthM)	{ 	this.strideLengthMeters				= instantaneousStrideLengthM;
																		this.hasStrideLength				= true;
																		return this;
																	}
	public synchronized RSCM_Packet setIsRunning(boolean isRunning)							{	this.isRunning						= isRunning;
																		this.hasIsRunning					= true;
																		return this;
																	}

	/**
	 * Only the low 32 bits are kept, so 0x100000005 is stored as 5.
	 */
	public synchronized RSCM_Packet	setTotalDistance_1_10m(long totalDistance_1_10m)		{ this.totalDistance_1_10m 				=  totalDistance_1_10m & ROLLOVER_TOTAL_DISTANCE ;
																		this.hasTotalDistance				= true;
																		return this;
																	}
	/**
	 * Applies the same 32-bit wrap as total distance, so 0x100000000 steps is stored as 0.
	 */
	public synchronized RSCM_Packet	setAccumulatedSteps(long steps)							{	this.accumulatedSteps				= steps & ROLLOVER_ACCUMULATED_STEPS;
																		this.hasAccumulatedSteps			= true;
																		return this;																						
																	}

	@Override
	public String toString() {
		// The text leaves out the has-flags for cadence, speed and running, and it leaves out
		// accumulated steps.
		return "RSCM_Packet [hasStrideLength=" + hasStrideLength
				+ ", hasTotalDistance=" + hasTotalDistance 
				+ ", cadenceRpm=" + cadenceRpm 
				+ ", speedMps=" + speedMps 
				+ ", strideLengthMeters=" + strideLengthMeters 
				+ ", isRunning=" + isRunning 
				+ ", totalDistance_1_10m=" + totalDistance_1_10m
				+ "]";
	}
}
