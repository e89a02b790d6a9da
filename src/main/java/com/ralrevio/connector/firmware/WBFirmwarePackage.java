/*
 * Splits a firmware package file into sections marked by "; file:" lines, then builds plain and
 * encrypted WBFirmware images for either the A or the B image. Each later line goes to the section
 * named by the most recent recognised marker, and the marker lines themselves are not passed on.
 * Only the requested letter's sections are loaded, and a missing section leaves a null image in
 * the package. A file read failure returns null.
 */
package com.ralrevio.connector.firmware;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WBFirmwarePackage {

	private static final Logger L = new Logger("WBFirmwarePackage");

	private static final String TAG = "WBFirmwarePackage";

	/**
	 * Tracks which section the lines currently being read belong to.
	 */
	public enum WFPackageFirmwareFile {

		WF_PACKAGE_FIRMWARE_NONE, WF_PACKAGE_FIRMWARE_A, WF_PACKAGE_FIRMWARE_B, WF_PACKAGE_FIRMWARE_A_ENCRYPTED, WF_PACKAGE_FIRMWARE_B_ENCRYPTED,
	}
	
	/**
	 * firmwareAOrB true selects the A sections and false selects the B sections. Parse exceptions
	 * thrown by loadFromLineArray are not caught here and reach the caller.
	 */
	public static WBFirmwarePackage fromFile(File firmwareFile, boolean firmwareAOrB) {
		
		L.d("fromFile", firmwareFile);

		List<String> lines = new ArrayList<String>();
		
		FileHelper.Result result = FileHelper.readLines(firmwareFile, lines);
		
		if (result != FileHelper.Result.SUCCESS) {
			L.e("fromFile reading file FAILED", firmwareFile, result);			
			return null;
		}

		WFPackageFirmwareFile entryFirmwareFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_NONE;
		List<String> firmwareAPlainLines			= new ArrayList<String>();
		List<String> firmwareBPlainLines			= new ArrayList<String>();
		List<String> firmwareAEncryptedLines	= new ArrayList<String>();
		List<String> firmwareBEncryptedLines	= new ArrayList<String>();
		
		for( String line : lines ) {
			
			// Only truly empty lines are skipped here; whitespace-only lines are skipped later by
			// WBFirmware.loadFromLineArray.
			if( line.length() <= 0 ) {
				continue;
			}
			
			if (line.startsWith("; file:")) {
					
				String filename = parseFilename(line);	
				
				if( filename.equalsIgnoreCase("firmwareA")) {
					entryFirmwareFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_A;
				}
				else if( filename.equalsIgnoreCase("firmwareB")) {
					entryFirmwareFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_B;
				}
				else if( filename.equalsIgnoreCase("firmwareA_Encrypted")
					|| filename.equalsIgnoreCase("firmwareA_Encyrpted")) {
					entryFirmwareFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_A_ENCRYPTED;
				}
				else if( filename.equalsIgnoreCase("firmwareB_Encrypted")
					|| filename.equalsIgnoreCase("firmwareB_Encyrpted")) {
					entryFirmwareFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_B_ENCRYPTED;
				}
				else {
					// An unknown name leaves the previous section active, so the lines after it
					// are added to that section.
					L.e("fromFile unexpected file token", filename);	
				}

			} 
			else {
				switch (entryFirmwareFile) {
				
				case WF_PACKAGE_FIRMWARE_A:
					
					firmwareAPlainLines.add(line);
										
					break;
					
				case WF_PACKAGE_FIRMWARE_B:

					firmwareBPlainLines.add(line);
				
					break;
					
				case WF_PACKAGE_FIRMWARE_A_ENCRYPTED:
					
					firmwareAEncryptedLines.add(line);
				
					break;

				case WF_PACKAGE_FIRMWARE_B_ENCRYPTED:
					
					firmwareBEncryptedLines.add(line);
				
					break;

				// Lines before the first recognised marker are dropped.
				case WF_PACKAGE_FIRMWARE_NONE:
					break;
				default:
					break;
				}
			}
		}

		if( firmwareAOrB ) {
			
			L.i("fromFile creating package for firmware A");
			
			WBFirmware	firmwarePlain;
			
			if( firmwareAPlainLines.size() > 0 ) {
				L.i("fromFile firmwareA (plain) supported");
				firmwarePlain = new WBFirmware();
				firmwarePlain.loadFromLineArray(firmwareAPlainLines);							
			}
			else {					
				L.e("fromFile firmwareA (plain) not supported");	
				firmwarePlain = null;					
			}
			
			WBFirmware	firmwareEncrypted;
			if( firmwareAEncryptedLines.size() > 0 ) {
				L.i("fromFile firmwareA (encrypted) supported");
				firmwareEncrypted = new WBFirmware();
				firmwareEncrypted.loadFromLineArray(firmwareAEncryptedLines);							
			}
			else {					
				L.e("fromFile firmwareA (encrypted) not supported");
				firmwareEncrypted = null;
			}
			
			return new WBFirmwarePackage(firmwarePlain, firmwareEncrypted);
		}
		else  {
			
			L.i("fromFile creating package for firmware B");
			
			WBFirmware	firmwarePlain;
			
			if( firmwareBPlainLines.size() > 0 ) {
				L.i("fromFile firmwareB (plain) supported");
				firmwarePlain = new WBFirmware();
				firmwarePlain.loadFromLineArray(firmwareBPlainLines);							
			}
			else {					
				L.e("fromFile firmwareB (plain) not supported");
				firmwarePlain = null;
			}
			
			WBFirmware	firmwareEncrypted;
			if( firmwareBEncryptedLines.size() > 0 ) {
				L.i("fromFile firmwareB (encrypted) supported");
				firmwareEncrypted = new WBFirmware();
				firmwareEncrypted.loadFromLineArray(firmwareBEncryptedLines);							
			}
			else {					
				L.e("fromFile firmwareB (encrypted) not supported");
				firmwareEncrypted = null;
			}
			
			return new WBFirmwarePackage(firmwarePlain, firmwareEncrypted);
		}
	}
	
    /**
     * Either image may be null when its section was absent from the package.
     */
    private final WBFirmware	firmwarePlain;
    private final WBFirmware	firmwareEncrypted;
    
    private WBFirmwarePackage(final WBFirmware firmwarePlain, final WBFirmware firmwareEncrypted) {
    	
    	this.firmwarePlain 		= firmwarePlain;
    	this.firmwareEncrypted 	= firmwareEncrypted;
    }
    
    public WBFirmware getFirmwarePlain() {
        return firmwarePlain;
    }
    
    public WBFirmware getFirmwareEncrypted() {
        return firmwareEncrypted;
    }

	/**
	 * Splitting "; file: firmwareA" on ':' gives two tokens, and the second, trimmed, is
	 * "firmwareA". Any other token count returns "", which matches no section.
	 */
	private static String parseFilename(String line) {

		String result = "";
		String[] tokens = line.split(":");
		
		if (tokens.length == 2) {
			result = tokens[1].trim();
		} 

		return result;
	}
}
