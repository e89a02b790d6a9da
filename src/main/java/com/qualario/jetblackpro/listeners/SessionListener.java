/*
 * Separates row taps from info taps on a session item, passing the position and model to each.
 */
package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.models.SessionModel;

/**
 * Single session item callback
 */
public interface SessionListener {
    void onItemClick(int position, SessionModel model);
    void onInfoClick(int position, SessionModel model);
}
