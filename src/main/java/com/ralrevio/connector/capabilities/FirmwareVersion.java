/*
 * Firmware-version lookup that does not extend Capability. Versions can be read for one
 * SensorComponent, as a single string, or as a map keyed by component, alongside a recommended
 * version and an upgrade-required flag that Listener also reports.
 */
package com.ralrevio.connector.capabilities;

import java.util.Map;

@SuppressWarnings("SpellCheckingInspection")
public interface FirmwareVersion {

	public interface Listener {

	    public void onFirmwareVersion(String firmwareVersion);
	    
	    public void onFirmwareUpgradeRequired(String currentFirmwareVersion, String recommendedFirmwareVersion);

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public String getFirmwareVersion(SensorComponent sensorComponent);
	
	public String getFirmwareVersion();
	
	public Map<SensorComponent, String> getFirmwareVersions();
	
	public String getRecommendedFirmwareVersion();
	
	public boolean isFirmwareUpgradeRequired();
	
	public String getFirmwareDescription(String firmwareVersion);

}
