/*
 * Holds one immutable muscle oxygen reading: total hemoglobin concentration and saturated
 * hemoglobin percent, each paired with its own OpticalMeasurementState. The constructor fixes all
 * four values and nothing changes them afterwards. equals, hashCode and toString all cover these
 * four fields, and equals and hashCode also include the Packet base.
 */
package com.ralrevio.connector.packets.muscleoxygen;

import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.packets.Packet;

public class MuscleOxygenPacket extends Packet {

    private final OpticalMeasurementState mTotalHemoglobinConcentrationReadingState;

    private final OpticalMeasurementState mSaturatedHemoglobinPercentReadingState;

    private final double mTotalHemoglobinConcentration;

    private final double mSaturatedHemoglobinPercent;

    /**
     * The two Double arguments are unboxed into primitive fields, so passing null for either
     * throws NullPointerException; the state arguments are stored as given.
     */
    public MuscleOxygenPacket(OpticalMeasurementState totalHemoglobinConcentrationReadingState,
                              Double totalHemoglobinConcentration,
                              OpticalMeasurementState saturatedHemoglobinPercentReadingState,
                              Double saturatedHemoglobinPercent) {
        super(Type.MuscleOxygenPacket);

        mTotalHemoglobinConcentrationReadingState = totalHemoglobinConcentrationReadingState;
        mTotalHemoglobinConcentration = totalHemoglobinConcentration;

        mSaturatedHemoglobinPercentReadingState = saturatedHemoglobinPercentReadingState;
        mSaturatedHemoglobinPercent = saturatedHemoglobinPercent;
    }

    public OpticalMeasurementState getTotalHemoglobinConcentrationReadingState() {
        return mTotalHemoglobinConcentrationReadingState;
    }

    public OpticalMeasurementState getSaturatedHemoglobinPercentReadingState() {
        return mSaturatedHemoglobinPercentReadingState;
    }

    public double getTotalHemoglobinConcentration() {
        return mTotalHemoglobinConcentration;
    }

    public double getSaturatedHemoglobinPercent() {
        return mSaturatedHemoglobinPercent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MuscleOxygenPacket that = (MuscleOxygenPacket) o;

        if (!super.equals(o)) {
            return false;
        }

        // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0,
        // which agrees with the bit-based hashing in hashCode.
        if (Double.compare(that.mTotalHemoglobinConcentration, mTotalHemoglobinConcentration) != 0) {
            return false;
        }

        if (Double.compare(that.mSaturatedHemoglobinPercent, mSaturatedHemoglobinPercent) != 0) {
            return false;
        }

        if (mTotalHemoglobinConcentrationReadingState != that.mTotalHemoglobinConcentrationReadingState) {
            return false;
        }

        return mSaturatedHemoglobinPercentReadingState == that.mSaturatedHemoglobinPercentReadingState;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // hashCode calls hashCode on both state fields, so it needs them to be non-null.
        result = 31 * result + mTotalHemoglobinConcentrationReadingState.hashCode();
        long temp;
        // Each double becomes its 64-bit pattern and is folded to an int by XOR of its high and
        // low halves; for example 1.0 has bits 0x3FF0000000000000, which folds to 0x3FF00000 ^ 0 =
        // 0x3FF00000.
        temp = Double.doubleToLongBits(mTotalHemoglobinConcentration);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + mSaturatedHemoglobinPercentReadingState.hashCode();
        temp = Double.doubleToLongBits(mSaturatedHemoglobinPercent);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "MuscleOxygenPacket{" +
                "mTotalHemoglobinConcentrationReadingState=" + mTotalHemoglobinConcentrationReadingState +
                ", mTotalHemoglobinConcentration=" + mTotalHemoglobinConcentration +
                ", mSaturatedHemoglobinPercentReadingState=" + mSaturatedHemoglobinPercentReadingState +
                ", mSaturatedHemoglobinPercent=" + mSaturatedHemoglobinPercent +
                '}';
    }
}
