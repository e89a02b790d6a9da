/*
 * Immutable temperature kept in degrees Celsius. The Fahrenheit factory and accessor convert
 * through the two static formulas, which are inverses of each other apart from floating rounding.
 */
package com.ralrevio.common.datatypes;

public class Temperature {

	/**
	 * Degrees Celcius
	 */
	private final double degreesCelcius;


	/**
	 * Private, so instances come only from the two factories.
	 */
	private Temperature(double degreesCelcius) {
		this.degreesCelcius = degreesCelcius;
	}


	public double asDegreesCelcius() {
		return degreesCelcius;
	}


	public double asDegreesFahrenheit() {
		return convertDegreesCelciusToFahrenheit(this.degreesCelcius);
	}


	public static double convertDegreesCelciusToFahrenheit(double degreesCelcius) {
		// 100 degrees gives 100*9/5+32 = 212, and -40 maps to -40 in both scales.
		return (degreesCelcius * 9d / 5d) + 32d;
	}


	public static double convertDegreesFahrenheitToCelcius(double degreesFahrenheit) {
		return (degreesFahrenheit - 32d) * 5d / 9d;
	}


	public static Temperature fromDegreesCelcius(double degreesCelcius) {
		return new Temperature(degreesCelcius);
	}


	public static Temperature fromDegreesFahrenheit(double degreesFahrenheit) {
		double degreesCelcius = convertDegreesFahrenheitToCelcius(degreesFahrenheit);
		return new Temperature(degreesCelcius);
	}


	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Temperature [degC=");
		// Appends the raw double without formatting, e.g. "Temperature [degC=21.5]".
		builder.append(this.degreesCelcius);
		builder.append("]");
		return builder.toString();
	}

}
