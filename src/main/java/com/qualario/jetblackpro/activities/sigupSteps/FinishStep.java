package com.qualario.jetblackpro.activities.sigupSteps;

/**
 * Last step of a chain; its upload() leaves the form once everything is saved.
 */
public abstract class FinishStep extends SignUpStep {
}
