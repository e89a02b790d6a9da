/*
 * Declares a capability for reading the equipment's program name as a String, with a boolean read
 * request, a Listener callback and a getter for the current Data.
 */
package com.ralrevio.connector.capabilities.fitequip;

import com.ralrevio.connector.capabilities.Capability;

public interface FEProgramName extends Capability {

	public interface Data extends Capability.Data {

		String getFEProgramName();

	}

	public interface Listener {

		public void onFEProgramNameData(Data data);

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public boolean sendReadFEProgramName();

	public Data getFEProgramNameData();

}
