/*
 * Supplies a user's profile (age, sex, height, weight, lifestyle, heart-rate and FTP values, zone
 * definitions) along with fixed heart-rate delta constants in beats per minute.
 */
package com.ralrevio.common.datatypes;

import com.ralrevio.common.avg.ZoneTracker;

/**
 * This interface defines some common interface shared by many apps.
 */
public interface IUserInfo {

    int BURN_DELTA_UP_BPM = 5;

    int BURN_DELTA_DOWN_BPM = 10;

    int BURST_DELTA_DOWN_BPM = 5;

    int getAgeYears();

    ZoneTracker.ZoneDef[] getBbZones();

    int getFtp();

    Distance getHeight();

    int getHrBurn();

    int getHrBurst();

    int getHrMax();

    int getHrResting();

    ZoneTracker.ZoneDef[] getHrZoneDefs();

    CalorieHelper.Lifestyle getLifestyle();

    Weight getWeight();

    boolean isMale();

}
