/*
 * Clamps numbers into a range and rounds them to multiples of a step, each in long and int forms.
 */
package com.ralrevio.common.util;

public class NumberUtils {

	/**
	 * The max check runs first, so if min exceeds max the result is min.
	 */
	public static long between(long val, long min, long max) {
		if (val > max)
			val = max;

		if (val < min)
			val = min;

		return val;
	}

	public static int between(int val, int min, int max) {
		if (val > max)
			val = max;

		if (val < min)
			val = min;

		return val;
	}

	public static long roundDownTo(long num, long multiple) {
		return (num - (num % multiple));
	}

	/**
	 * <code>roundDownTo(37, 10);</code> returns 30. <code>roundDownTo(-37, 10);</code> returns
	 * -30.
	 */
	public static int roundDownTo(int num, int multiple) {
		return (num - (num % multiple));
	}

	/**
	 * <code>roundUpTo(37, 10);</code> returns 40.
	 */
	public static long roundUpTo(long num, long multiple) {
		// A multiple of zero throws ArithmeticException from the remainder. With 37 and 10, the
		// remainder 7 gives 37 - 7 + 10 = 40.
		long remaining = num % multiple;
		if (remaining > 0)
			num = num - remaining + multiple;

		return num;
	}

	/**
	 * <code>roundUpTo(37, 10);</code> returns 40.
	 */
	public static int roundUpTo(int num, int multiple) {
		int remaining = num % multiple;
		if (remaining > 0)
			num = num - remaining + multiple;

		return num;
	}
	
}
