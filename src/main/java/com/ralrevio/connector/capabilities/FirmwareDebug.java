/*
 * Capability that carries raw firmware debug payloads as byte arrays; the send methods turn debug
 * output on or off.
 */
package com.ralrevio.connector.capabilities;

public interface FirmwareDebug extends Capability {

	public interface Data extends Capability.Data {
		
		public byte[] getData();

	}

	public interface Listener {
		
		public void onFirmwareDebugData(Data data);
		
	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public Data getFirmwareDebugData();

	public boolean sendEnableDebug();

	public boolean sendDisableDebug();

}
