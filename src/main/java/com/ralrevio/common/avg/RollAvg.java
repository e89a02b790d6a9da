/*
 * Ring buffer of the last size samples with a running total; avg always divides by size, so with
 * size 4 a single add of 8 gives 2.
 */
package com.ralrevio.common.avg;

public class RollAvg {

	private final int size;
	
	private final double[] samples;
	
	private int index = 0;
	
	private double total = 0;
	
	public RollAvg(int size) {
		this.size = size;
		samples = new double[size];
		for (int i = 0; i < size; i++) {
			samples[i] = 0;
		}
	}
	
	public RollAvg add(double value) {
		total -= samples[index];
		samples[index] = value;
		total += value;
		index++;
		if (index == size) {
			index = 0;
		}
		return this;
	}
	
	public double avg() {
		return total / size;
	}
	
}
