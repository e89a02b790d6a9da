/*
 * Declares a capability for sending heart rate, cadence or both to the equipment, each call
 * returning a boolean.
 */
package com.ralrevio.connector.capabilities.fitequip;

import com.ralrevio.connector.capabilities.Capability;

public interface FESensorInput extends Capability {
	
	public boolean sendHeartrate(int hr);
	
	public boolean sendCadence(int cadence);
	
	public boolean sendHeartrateCadence(int hr, int cadence);
}
