/*
 * Declares a capability for reading the equipment's state name as a String, with a boolean read
 * request, a Listener callback and a getter for the current Data.
 */
package com.ralrevio.connector.capabilities.fitequip;

import com.ralrevio.connector.capabilities.Capability;

public interface FEStateName extends Capability {
	
	public interface Data extends Capability.Data {
		
		public String getFEStateName();
		
	}
	
	public interface Listener {

		public void onFEStateNameData(Data data);

	}
	
	public void addListener(Listener listener);
	
	public void removeListener(Listener listener);
	
	public boolean sendReadFEStateName();

	public Data getFEStateNameData();

}
