package com.qualario.jetblackpro.models;

/**
 * Holds a resistance range and the current step. Nothing enforces minimum <= current <= maximum,
 * so callers must supply a consistent range.
 */
public class APGTrainerResistanceData {
    private int minimumValue;
    private int maximumValue;
    private int currentValue;

    public APGTrainerResistanceData() {
    }

    /**
     * @return the resistance minimum defined value.
     */
    public int getMinimumValue() {
        return minimumValue;
    }

    /**
     * Sets the resistance minimum defined value.
     *
     * @param minimumValue the resistance minimum defined value to set.
     */
    public void setMinimumValue(int minimumValue) {
        this.minimumValue = minimumValue;
    }

    /**
     * @return the resistance maximum defined value.
     */
    public int getMaximumValue() {
        return maximumValue;
    }

    /**
     * Sets the resistance maximum defined value.
     *
     * @param maximumValue the resistance maximum defined value to set.
     */
    public void setMaximumValue(int maximumValue) {
        this.maximumValue = maximumValue;
    }

    /**
     * @return the resistance current defined value.
     */
    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * Sets the resistance current defined value.
     *
     * @param currentValue the resistance current defined value to set.
     */
    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }


    // Model a trainer resistance data.
    public static APGTrainerResistanceData trainerResistanceDataWithMinimumValue(int minimumValueArg, int maximumValueArg, int currentValueArg) {
        // Fields are assigned directly. With a current value outside the range, increase and
        // decrease still only step it back toward the range.
        final APGTrainerResistanceData data = new APGTrainerResistanceData();

        data.minimumValue = minimumValueArg;
        data.maximumValue = maximumValueArg;
        data.currentValue = currentValueArg;

        return data;
    }

    /**
     * Method to increase resistance while we have not reached the maximum.
     */
    public void increaseResistance() {
        // Stepping stops at the maximum, so repeated calls never go past it. If current starts
        // above the maximum, it stays unchanged.
        if (this.currentValue < this.maximumValue) {
            this.currentValue++;
        }
    }

    /**
     * Method to decrease resistance while we have not reached the minimum.
     */
    public void decreaseResistance() {
        // Stepping stops at the minimum. If current starts below the minimum, it stays unchanged.
        if (this.currentValue > this.minimumValue) {
            this.currentValue--;
        }
    }

    @Override
    public String toString() {
        return "APGTrainerResistanceData{" +
                "minimumValue=" + minimumValue +
                ", maximumValue=" + maximumValue +
                ", currentValue=" + currentValue +
                '}';
    }
}
