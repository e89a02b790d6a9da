/*
 * Picks indication, notification or neither; isEnabled is false only for DISABLE.
 */
package com.ralrevio.connector.conn.devices.btle;

public enum BTLECommandSetNotifType {
	INDIC,
	DISABLE,
	NOTIF;
	
	public boolean isEnabled() {
		return this == INDIC || this == NOTIF;
	}
}
