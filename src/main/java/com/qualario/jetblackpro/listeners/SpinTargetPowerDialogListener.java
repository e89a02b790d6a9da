package com.qualario.jetblackpro.listeners;

/**
 * Set target power value (wattage) through dialog
 */
public interface SpinTargetPowerDialogListener {
    /**
     * Receives the wattage the user confirmed in the dialog.
     */
    void onOkClick(int targetWattage);
}
