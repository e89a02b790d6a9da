/*
 * Identifies one part of a sensor by its component type and number, as an immutable value.
 * Equality and hashing use both fields, so two instances built from the same pair count as the
 * same component.
 */
package com.ralrevio.connector.capabilities;

/**
 * Represents a component of a sensor that could supply data for a Capability
 */
public class SensorComponent {

	/**
	 * Shared instance for a sensor whose only component is the system itself, numbered 0.
	 */
	public static final SensorComponent SINGLE_COMPONENT_SYSTEM = new SensorComponent(
			ComponentType.SYSTEM, 0);

	public enum ComponentType {

		UNKNOWN,

		SYSTEM,

		FRONT_DERAILLEUR,

		REAR_DERAILLEUR,

		LEFT_SHIFTER,

		RIGHT_SHIFTER,

		EXTENSION_SHIFTER_ONE,

		LEFT_EXTENSION_SHIFTER_ONE,

		RIGHT_EXTENSION_SHIFTER_ONE,

		EXTENSION_SHIFTER_TWO,

		LEFT_EXTENSION_SHIFTER_TWO,

		RIGHT_EXTENSION_SHIFTER_TWO,

		RIGHT_PEDAL,

		LEFT_PEDAL

	}

	private final ComponentType mComponentType;
	private final int mComponentNumber;

	public SensorComponent(ComponentType componentType, int componentNumber) {
		this.mComponentType = componentType;
		this.mComponentNumber = componentNumber;
	}

	public ComponentType getComponentType() {

		return mComponentType;
	}

	public int getComponentNumber() {

		return mComponentNumber;
	}

	@Override
	public boolean equals(Object o) {

		if (this == o)
			return true;
		// Comparing exact classes means an instance of a subclass is never equal to a plain
		// SensorComponent.
		if (o == null || getClass() != o.getClass())
			return false;

		SensorComponent that = (SensorComponent) o;

		if (mComponentNumber != that.mComponentNumber)
			return false;
		return mComponentType == that.mComponentType;
	}

	@Override
	public int hashCode() {

		// The type must be non-null when hashing, because its hashCode is called directly.
		int result = mComponentType.hashCode();
		// For example, a type hash of h and component number 2 give 31 * h + 2.
		result = 31 * result + mComponentNumber;
		return result;
	}

	@Override
	public String toString() {

		return "SensorComponent{" + "mComponentType=" + mComponentType
				+ ", mComponentNumber=" + mComponentNumber + '}';
	}
}
