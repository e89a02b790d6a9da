/*
 * Holds a firmware's format and version fields and renders them as major.minor.build.format,
 * leaving out ucVendor.
 */
package com.ralrevio.connector.firmware;

class WBFirmwareInfo {
	
	
	public char chFormat;
	public char ucVendor;
	public char ucMajor;
	public char ucMinor;
	public char ucBuild;
	
	
	public WBFirmwareInfo(char format) {
		
		this();
		chFormat = format;
	}
	
	
	public WBFirmwareInfo() {
		
	}
	
	
	@Override
	public String toString() {
		
		// The fields are chars, so they are appended as characters rather than as decimal numbers.
		return ucMajor + "." + ucMinor + "." + ucBuild + "." + chFormat;
	}

	public String versionString() {
		
		return toString();
	}
	
}
