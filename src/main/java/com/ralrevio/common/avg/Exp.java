/*
 * Holds one running value; add updates it in place and returns the same object so calls can be
 * chained.
 */
package com.ralrevio.common.avg;

/**
 * Exponential filter: each sample moves the value by alpha (0-1) of its distance from it; the
 * first sample is taken as it is.
 */
public class Exp {

	private final double alpha;

	private Double value = null;

	public Exp(double alpha) {
		this.alpha = alpha;
	}

	public Exp add(double sample) {
		// Example: alpha 0.5, value 10, sample 20 gives 10 + 0.5 * (20 - 10) = 15.
		value = (value == null) ? sample : value + alpha * (sample - value);
		return this;
	}

	/**
	 * 0 before the first sample.
	 */
	public double get() {
		return value != null ? value : 0;
	}

}
