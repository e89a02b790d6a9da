/*
 * Immutable pressure value held in newtons per square meter. The millibar factory multiplies its
 * input by 100 and asMillibar divides by 100, so 1013.25 mbar is stored as 101325 N/m2.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Pressure {
	
    /**
     * The shared pattern always prints two decimals and drops a zero integer part, so 101325
     * formats as "101325.00" and 0.5 as ".50".
     */
    private static final DecimalFormat DF2 = new DecimalFormat("#.00");  


	/**
	 * Newton / meter^2
	 */
	private final double newtonPerMeterSquared;


	/**
	 * Private, so instances come only from the static factories.
	 */
	private Pressure(double newtonPerMeterSquared) {
		this.newtonPerMeterSquared = newtonPerMeterSquared;
	}


	public double asMillibar() {
		return convertNewtonPerMeterSquaredToMillibar(newtonPerMeterSquared);
	}


	public double asNewtonPerMeterSquared() {
		return newtonPerMeterSquared;
	}


	public double asNpM2() {
		return newtonPerMeterSquared;
	}


    @Override
    public String toString() {
        return DF2.format(newtonPerMeterSquared) + " N/m2";
    }


	public static Pressure fromMillibar(double millibar) {
		double conversion = convertMillibarToNewtonPerMeterSquared(millibar);
		return new Pressure(conversion);
	}


	public static Pressure fromNewtonPerMeterSquared(double newtonPerMeterSquared) {
		return new Pressure(newtonPerMeterSquared);
	}


	public static Pressure fromNpM2(double newtonPerMeterSquared) {
		return new Pressure(newtonPerMeterSquared);
	}


    public static double convertMillibarToNewtonPerMeterSquared(double millibar) {
		return millibar * 100;
	}


	public static double convertNewtonPerMeterSquaredToMillibar(double newtonPerMeterSquared) {
		return newtonPerMeterSquared / 100;
	}

}
