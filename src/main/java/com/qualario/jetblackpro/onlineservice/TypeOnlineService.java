/*
 * Names the two online services, STRAVA and TRAINING_PEAKS.
 */
package com.qualario.jetblackpro.onlineservice;

import java.io.Serializable;

public enum TypeOnlineService implements Serializable {
	STRAVA,
	TRAINING_PEAKS
}
