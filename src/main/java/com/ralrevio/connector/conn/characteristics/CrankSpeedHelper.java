/*
 * Turns crank-speed packets, which carry a cadence in rpm, into crank-revolution samples by
 * integrating that rate over device time. processPacket forwards only crank-speed packets. Each
 * one is handled under the ML lock and feeds an Integrator. The Integrator is created on the first
 * packet, when the CrankRevs capability is also registered, and later packets update it with the
 * new rate. The integrator's total and period become a new CrankRevsData, which replaces the
 * stored sample and is posted to listeners on the callback handler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankSpeedPacket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CrankSpeedHelper extends CharacteristicHelper implements CrankRevs {
    private static final Logger L = new Logger("CrankSpeedHelper");

    /**
     * Groups the state that processCrankSpeedPacket writes and getCrankRevsData reads; both touch
     * it only while holding ML.
     */
    private class MustLock {
        Integrator integrator;
        Data data;
    }

	private final MustLock ML = new MustLock();
    private final Set<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    public CrankSpeedHelper(Observer observer) {
        super(observer);
    }

    /////////////////////////////////////////////////////////////////////////
    // CrankRevs
    /////////////////////////////////////////////////////////////////////////    

    @Override
    public void addListener(Listener listener) {
    	mListeners.add(listener);
    }

    @Override
    public Data getCrankRevsData() {
        synchronized (ML) {
            // Null until the first crank-speed packet has been processed.
            return ML.data;
        }
    }

    @Override
    public void removeListener(Listener listener) {
    	mListeners.remove(listener);
    }

    @Override
    public void setCrankRevsAutoZeroTime(TimePeriod autoZeroTime) {
    	// Only logs the request; no auto-zero period is stored or applied here.
    	L.i("setCrankRevsAutoZeroTime", autoZeroTime);
    }
    
    /////////////////////////////////////////////////////////////////////////
    // EXTENDED
    /////////////////////////////////////////////////////////////////////////    
    
    private void notifyCrankRevsData(final Data data) {
        L.v("notifyCrankRevsData", data);
    	// With no listeners nothing is posted; the Runnable iterates the set as it stands when it
    	// runs, not as it was when posted.
    	if (mListeners.isEmpty()) return;
    	
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
            	for (Listener listener : mListeners) {
                    listener.onCrankRevsData(data);
            	}
            }
        });
    }
    
    @Override
    protected void clearListeners() {
    	mListeners.clear();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Packet Processing
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
        case CrankSpeedPacket:
            processCrankSpeedPacket((CrankSpeedPacket) packet);
            break;
        default:
            // Ignored
            break;
        }
    }
    
    private void processCrankSpeedPacket(CrankSpeedPacket packet) {
    	synchronized (ML) {
    		
    		final long deviceTimeMs = packet.getTimeMs();
    		final TimeInstant now = packet.getTime();
    		final double rpm = packet.getCrankSpeedRpm();
    		
            if (ML.integrator == null) {
                // The first packet seeds the integrator with its rate and device time; because the
                // integrator is created only here, the capability is registered once per helper
                // instance.
                ML.integrator = new Integrator(Integrator.RateType.PER_MINUTE, rpm, deviceTimeMs);
            	registerCapability(Capability.CapabilityType.CrankRevs);
            } else {
                ML.integrator.registerRate(rpm, deviceTimeMs);
            }
            
        	final AngularSpeed spd = AngularSpeed.fromRpm(rpm);

        	// The fractional event total is rounded to whole revolutions, for example 12.6 becomes
        	// 13; the same rounded total fills both the raw count (cast to int) and the
        	// accumulated count.
        	final long accumCrankRevs = Math.round(ML.integrator.getAccumulatedEvents());
            final TimePeriod accumCrankRevsPeriod = TimePeriod.fromMs(ML.integrator.getAccumulationTimeMs());
            
            ML.data = new CrankRevsData(now, deviceTimeMs, (int) accumCrankRevs, spd, accumCrankRevs, accumCrankRevsPeriod);
            
            CrankSpeedHelper.this.notifyCrankRevsData(ML.data);
    	}
    }
}
