/*
 * Holds one immutable crank-revolution sample. It carries the device timestamp and raw crank count
 * from the sensor, the derived crank speed, and the running total of revolutions with the
 * device-time period over which they were counted. The receive time goes to the CapabilityData
 * base. The two copy methods rebuild a sample with a new receive time and can also replace the
 * speed, which lets a sample be re-sent with its speed zeroed while its counts stay fixed.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.CrankRevs;

class CrankRevsData extends CapabilityData implements CrankRevs.Data {
    
    private final long mDeviceTimeMs;
    private final int mCrankRevs;
    private final AngularSpeed mCrankSpeed;
    
    private final long mAccumCrankRevs;
    private final TimePeriod mAccumCrankRevsPeriod;
    
    public CrankRevsData(TimeInstant now, long deviceTimeMs, int crankRevs, AngularSpeed crankSpeed, long accumCrankRevs, TimePeriod accumCrankRevsPeriod) {
        super(now);
        
        mDeviceTimeMs = deviceTimeMs;
        mCrankRevs = crankRevs;
        mCrankSpeed = crankSpeed;
        
        mAccumCrankRevs =  accumCrankRevs;
        mAccumCrankRevsPeriod = accumCrankRevsPeriod;
    }
    
    /**
     * Keeps every measured field and changes only the receive time, so the last sample can be
     * repeated when no new revolution arrived.
     */
    public CrankRevsData copy(TimeInstant now) {
        return new CrankRevsData(now, mDeviceTimeMs, mCrankRevs, mCrankSpeed, mAccumCrankRevs, mAccumCrankRevsPeriod);
    }
    
    /**
     * Replaces the speed, for example with zero on a stall, while the accumulated revolutions and
     * period stay as they were.
     */
    public CrankRevsData copy(TimeInstant now, AngularSpeed speed) {
        return new CrankRevsData(now, mDeviceTimeMs, mCrankRevs, speed, mAccumCrankRevs, mAccumCrankRevsPeriod);
    }

    @Override
    public long getAccumCrankRevs() {
        return mAccumCrankRevs;
    }

    /**
     * Returns the same total as getAccumCrankRevs, because both interface methods read one field.
     */
    @Override
    public long getAccumulatedCrankRevs() {
        return mAccumCrankRevs;
    }

    @Override
    public TimePeriod getAccumCrankRevsPeriod() {
        return getAccumulationPeriod();
    }

    @Override
    public TimePeriod getAccumulationPeriod() {
        return mAccumCrankRevsPeriod;
    }

    @Override
    public int getCrankRevs() {
        return mCrankRevs;
    }

    @Override
    public AngularSpeed getCrankSpeed() {
        return mCrankSpeed;
    }

    @Override
    public long getDeviceTimeMs() {
        return mDeviceTimeMs;
    }
    
    @Override
    public String toString() {
        return "CrankRevsData [revs=" + mAccumCrankRevs + 
                " period=" + mAccumCrankRevsPeriod.asMs() + 
                " devTimeMs=" + mDeviceTimeMs + 
                " devRevs=" + mCrankRevs + 
                " spd=" + mCrankSpeed + " " + getTimeMs() + "]";
    }
}
