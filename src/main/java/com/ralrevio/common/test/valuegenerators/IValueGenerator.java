/*
 * Maps an input value, such as a time, to a generated output value for test data.
 */
package com.ralrevio.common.test.valuegenerators;

public interface IValueGenerator {

	double get(double x);
	
}
