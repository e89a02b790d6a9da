/*
 * Holds the front and rear gear status reported in one packet, where a null status means that side
 * was not reported; hasGearStatus and getStatus pick the side by GearType.
 */
package com.ralrevio.connector.packets.shifting;

import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.packets.Packet;

public class GearSelectionPacket extends Packet {

	private final GearSelection.GearStatus mGearStatusFront;
	private final GearSelection.GearStatus mGearStatusRear;
	
	public GearSelectionPacket(
			GearSelection.GearStatus gearStatusFront,
			GearSelection.GearStatus gearStatusRear) {
		
		super(Packet.Type.GearSelectionPacket);
		mGearStatusFront = gearStatusFront;
		mGearStatusRear = gearStatusRear;
	}
	
	/**
	 * A GearType other than FRONT or REAR reaches the default branch and throws AssertionError; a
	 * null type throws NullPointerException from the switch.
	 */
	public boolean hasGearStatus(GearSelection.GearType type) {
		switch (type) {
		case FRONT: return mGearStatusFront != null;
		case REAR: return mGearStatusRear != null;
		default: throw new AssertionError(type.name());
		}
	}
	
	/**
	 * Returns null when that side was not reported, so check hasGearStatus first.
	 */
	public GearSelection.GearStatus getStatus(GearSelection.GearType type) {
		switch (type) {
		case FRONT: return mGearStatusFront;
		case REAR: return mGearStatusRear;
		default: throw new AssertionError(type.name());
		}
	}
	
	@Override
	public String toString() {
		return "GearSelectionPacket{" +
				"front=" + mGearStatusFront +
				", rear=" + mGearStatusRear +
				'}';
	}
}
