package com.qualario.jetblackpro.listeners;

/**
 * Configuration disabled or in use listener callback
 */
public interface OnConfigurationNotAllowed {
    /**
     * The message is shown to the user to explain why the configuration was refused.
     */
    void onNotAllowed(String message);
}
