/*
 * Produces a triangle wave that rises linearly from minY to maxY over the first half of each
 * period and falls back over the second half.
 */
package com.ralrevio.common.test.valuegenerators;

public class TriangeWaveGenerator implements IValueGenerator {
	private final double periodX;
	private final double minY;
	private final double maxY;
	private final double deltaY;
	private final double midX;

	public TriangeWaveGenerator(double minY, double maxY, double periodX) {
		this.minY = minY;
		this.maxY = maxY;
		this.deltaY = maxY - minY;
		this.periodX = periodX;
		this.midX = periodX/2;
	}
	
	@Override
	public double get(double x) {
		// Folds x into one period, so x=130 with period 100 behaves like x=30.
		x = x % periodX;
		
		if (x <= midX) {
			// 1st half
			double y = minY + deltaY * (x / midX);
			return y;
		} else {
			// 2nd half
			double y = maxY - deltaY * ((x - midX) / midX);
			return y;
		}
	}
}
