/*
 * Callback interface through which each WahooDataCalculation reports an updated model.
 */
package com.qualario.jetblackpro.utils.sensor.wahoodatacalculation;

import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

/**
 * Told each time a data calculation has written a new reading to its sensor model.
 */
public interface WahooDataListener {
    /**
     * Called after the new value has already been set on the model.
     */
    void onWahooDataChanged(SensorModel sensor);
}
