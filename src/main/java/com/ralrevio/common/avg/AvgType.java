/*
 * Holds constants only; the computation chosen by each lives with the code that reads them.
 */
package com.ralrevio.common.avg;

/**
 * Which figure MovAvg.get reports: the mean, the extremes, or the rate of change per second.
 */
public enum AvgType {
	AVG,
	MIN,
	MAX,
	ACCUM_OVER_TIME;
}
