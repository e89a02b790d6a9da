/*
 * Pairs one kind of advertising-data item with its decoded value. The value is held as an untyped
 * Object whose Java type depends on the kind, and both fields are fixed at construction.
 */
package com.ralrevio.connector.conn.stacks.btle;

/**
 * One value decoded from a device's advertising data.
 */
public class BTLEAdvDataValue {

    public enum Type {
        /** Byte: the fitness equipment type code. */
        FITNESS_EQUIP_TYPE,
        /** Boolean: the equipment can be paired by QR code. */
        FITNESS_EQUIP_QR_CODE_COMPATIBLE,
        /** Boolean, or null when the equipment does not report it. */
        FITNESS_EQUIP_SOLICITED_ADVERTISE,
    }

    private final Type mType;

    /**
     * Its runtime type follows mType: a Byte or a Boolean, or null for a solicited-advertise flag
     * that the equipment does not report.
     */
    private final Object mValue;

    public BTLEAdvDataValue(Type type, Object value) {
        mType = type;
        mValue = value;
    }

    @Override
    public String toString() {
        return "BTLEAdvDataValue [" + mType + "=" + mValue + "]";
    }
}
