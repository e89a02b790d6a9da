/*
 * Holds the athlete fields with no accessors, so only reflection-based JSON mapping reads or
 * writes them.
 */
package com.qualario.jetblackpro.onlineservice;

/**
 * The athlete object of a Strava token response, kept as JSON in preferences.
 */
public class AthleteStrava {

    private long id;
    private String username;
    private String firstname;
    private String lastname;
}
