/*
 * Firmware-upgrade capability in which upgradeFirmware starts an upgrade, with or without a file
 * path, and returns a FirmwareUpgradeResult. Download and flash progress are each exposed as a
 * percentage through getters and Listener callbacks. Failures reach the Listener as result
 * constants, and callers can check or cancel a running upgrade.
 */
package com.ralrevio.connector.capabilities;

public interface FirmwareUpgrade extends Capability  {

	/***********************************************************
	 * The Result of the Last Firmware Upgrade Operation
	 ***********************************************************/

	public enum FirmwareUpgradeResult {
		BUSY,
		DEVICE_CONNECTION_ERROR,
		DEVICE_CRC_ERROR,
		DEVICE_ERROR,
		DEVICE_NO_DFU_MODE,
		DEVICE_TIMEOUT,
		DOWNLOAD_CONNECTION_ERROR,
		DOWNLOAD_SERVER_ERROR,
		ENCRYPTED_NOT_SUPPORTED,
		
        /**
         * The upgrade file is not on the system.
         */
		FIRMWARE_MISSING_ERROR,
		FIRMWARE_PARSE_ERROR,
		FIRMWARE_UPGRADE_NOT_SUPPORTED,
		INVALID_TARGET_LOCATION_AB,
		NOT_READY,
		SUCCESS,
		UNRECOGNIZED_DEVICE,
		UPGRADE_ALREADY_IN_PROGRESS,
		USER_CANCELLED,
		FILE_ERROR,
		;
		
		/**
		 * Only SUCCESS returns true; BUSY, NOT_READY and every error constant return false.
		 */
		public boolean success() {
			return this == SUCCESS;
		}
	}

	public interface Listener {

		/**
		 * Download and flash phases report separately, each with its own percentage and completion
		 * flag.
		 */
		public void onFirmwareDownloadProgressChanged(int percentComplete, boolean complete);
		
		public void onFirmwareFlashProgressChanged(int percentComplete, boolean complete);
		
		public void onFirmwareUpgradeFailed(FirmwareUpgradeResult result);

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public int getFirmwareDownloadProgess();
	
	public int getFirmwareFlashProgess();
	
	public boolean isFirmwareUpgradeInProgress();

    /**
     * @return the last completed firmware upgrade attempt result (null if none).
     */
    public FirmwareUpgradeResult getLastFirmwareUpgradeResult();

	public FirmwareUpgradeResult upgradeFirmware(String path);
	
	public FirmwareUpgradeResult upgradeFirmware();
	
	public void cancelFirmwareUpgrade();
	
	
}
