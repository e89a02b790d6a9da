package com.ralrevio.connector.util;

import java.util.Arrays;
import java.util.Collection;

/**
 * A class processing continuously incrementing, rolling over input values (and their associated times).
 * <p>
 * The input is assumed to be a continuously incrementing value with a rollover of 1, 2, 3 or 4 bytes
 * (for example event counts that increment in the range 0-255).
 * Each registered value is compared with the last registered value, and the increment (modulo the rollover)
 * is added to the accumulated value.
 * <p>
 * Hence, large jumps that are legitimate in the input data may be misinterpreted by this class,
 * as it interprets the increments from the input data (and not the absolute input data)
 */
public class CodedValueAccumulator {
    // The permitted rollover periods of unsigned 1, 2, 3 and 4 byte values.
    public static final int ROLLOVER_ONE_BYTE    = 255;
    /**
     * Each value is also used as a bit mask, since every one is 2^n - 1.
     */
    public static final int ROLLOVER_TWO_BYTES   = 65535;
    public static final int ROLLOVER_THREE_BYTES = 16777215;
    public static final long ROLLOVER_FOUR_BYTES  = 4294967295L;
    
    /**
     * The values are stored as Long so that contains() matches the boxed long rollover argument.
     * An Integer would never be equal to a Long.
     */
    private static final Collection<Long> PERMITTED_ROLLOVERS =  Arrays.asList(
    		new Long [] {(long)ROLLOVER_ONE_BYTE, (long)ROLLOVER_TWO_BYTES, (long)ROLLOVER_THREE_BYTES, ROLLOVER_FOUR_BYTES});
    
    private long accumValue; // Tracks the accumulated increments
    
    /** start time of the accumulation period */
    private long initTimeMs; 
    private long lastTimeMs; //tracks the time of the last value registration
    private long lastChangeTimeMs; // the last time the value changed. equal to lastTimeMs unless it was a same value re-registration
    
    // The value that was last registered.
    private long lastValue;
    private long lastDelta;

    private final long rollover; // Mask applied to the delta between values
    
    /**
     * To instantiate the object.
     * @param lastValue the value to initiate the accumulation. -1 is treated as 0, other negative values are rejected.
     * @param initTimeMs
     * @param rollover one of the permitted rollover values
     */
    public CodedValueAccumulator(long lastValue, long initTimeMs, long rollover) {
    	if (lastValue == -1) lastValue = 0;
    	else if (lastValue < 0) throw new IllegalArgumentException(
    			"CodedValueAccumulator initValue cannot be negative " + lastValue);

    	if (! PERMITTED_ROLLOVERS.contains(rollover)) throw new IllegalArgumentException(
    			"CodedValueAccumulator illegal rollover  " + rollover);
    	
    	// rollover can never be -1 here, because the permitted-set check above has already passed.
    	if (rollover != -1 && lastValue > rollover) throw new IllegalArgumentException(
    			"CodedValueAccumulator initValue already greater than rollover " + lastValue + " " + rollover);

        this.accumValue = 0L;
        this.lastValue     = lastValue;
        this.initTimeMs     = initTimeMs;
        this.lastTimeMs     = initTimeMs;
        
        this.lastChangeTimeMs = initTimeMs; // Needed for initiation in case of a duplicate value is received.
        
        this.rollover = rollover; 
    }
    
    public long getAccumulatedValue() {
    	return accumValue;
    }
    
    public long getAccumulationPeriodMs() {
    	return lastTimeMs - initTimeMs;
    }

    public long getLastValue() {
    	return lastValue;
    }

    public long getLastChangeTimeMs() {
        return lastChangeTimeMs;
    }
    
    /**
     * Registers the new raw data and accumulates the accumValue, if it was not a duplicate
     *  
     * @param newLastValue
     * @param newTimeMs
     * @return true if the newLastValue is different than the last one
     */
    public boolean registerValue(long newLastValue, long newTimeMs) {
        // The unsigned difference modulo the rollover. For a one-byte counter, going from 250 to 3
        // gives (3 - 250) & 255 = 9. A jump of a full rollover or more is undercounted.
        long delta = (newLastValue - lastValue) & rollover;
        lastDelta = delta;
        accumValue += delta;

        // Only a real change moves lastChangeTimeMs. A repeated value moves lastTimeMs but not the
        // change time.
        if (delta > 0)  {
            lastChangeTimeMs = newTimeMs;
        }

        lastValue = newLastValue;
        lastTimeMs = newTimeMs;

        //return true if a new value has been received (ie: delta > 0)
        return (lastDelta != 0);
    }

    /**
     * Restarts accumulation from the last registered time. lastValue is kept so the next delta is
     * still correct.
     */
    public void reset() {
        accumValue = 0;
        initTimeMs = lastTimeMs;
        lastChangeTimeMs = lastTimeMs;
    }

    public long getLastDelta() {
        return lastDelta;
    }

    /**
     * Rebases the previous value and time without adding anything to accumValue. The next
     * registerValue measures its delta from this value.
     */
    public void adjust(long lastValue, long lastTimeMs) {
        this.lastValue = lastValue;
        this.lastTimeMs = lastTimeMs;
    }
}
