package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.models.SensorConnectModel;

/**
 * Listener to interact with sensors in UI
 */
public interface SensorListener {
    /**
     * The position is the item's place in the list when the user acted on it.
     */
    void onDelete(int position, SensorConnectModel model);
    void onItemClick(int position, SensorConnectModel model);
    /**
     * The position given is where the item started before it was moved.
     */
    void onMove(int initialPosition, SensorConnectModel model);
}
