/*
 * Steps form a chain: each step holds the next one and calls its upload.
 */
package com.qualario.jetblackpro.activities.sigupSteps;

/**
 * One step of saving a sign-up or profile form: it uploads its part, then runs the step after it.
 */
public abstract class SignUpStep {

    public abstract void upload();
}
