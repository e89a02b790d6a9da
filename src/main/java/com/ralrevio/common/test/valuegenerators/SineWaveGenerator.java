/*
 * Produces a sine wave that swings between minY and maxY with a period of periodX.
 */
package com.ralrevio.common.test.valuegenerators;

public class SineWaveGenerator implements IValueGenerator {
	
	private final double periodX;
	private final double minY;
	private final double deltaY;

	public SineWaveGenerator(double minY, double maxY, double periodX) {
		this.minY = minY;
		this.deltaY = maxY - minY;
		this.periodX = periodX;
	}
	
	@Override
	public double get(double x) {
		double rads = (x / periodX) * Math.PI * 2;
		// Midpoint plus half the range times the sine; with minY 0, maxY 10 and period 100, x=0
		// gives 5, x=25 gives 10 and x=75 gives 0.
		double y = minY + (deltaY/2) + Math.sin(rads) * (deltaY/2);
		return y;		
	}
}
