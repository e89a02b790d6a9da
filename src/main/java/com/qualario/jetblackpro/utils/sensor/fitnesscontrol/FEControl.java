package com.qualario.jetblackpro.utils.sensor.fitnesscontrol;

import com.qualario.jetblackpro.listeners.ConnectToHRMListener;
import com.qualario.jetblackpro.listeners.DisconnectToHRMListener;
import com.qualario.jetblackpro.listeners.GetHRMAddressListener;
import com.qualario.jetblackpro.listeners.GetHRMConnectionStatusListener;
import com.qualario.jetblackpro.listeners.ScanHRMListener;
import com.qualario.jetblackpro.listeners.SetBasicResistanceListener;
import com.qualario.jetblackpro.listeners.SetGradeListener;
import com.qualario.jetblackpro.listeners.SetHRMAddressListener;
import com.qualario.jetblackpro.listeners.SetTargetPowerListener;
import com.qualario.jetblackpro.listeners.SetTrainerCalibrationListener;
import com.qualario.jetblackpro.listeners.SetUserConfigurationListener;
import com.qualario.jetblackpro.listeners.SetWindResistanceListener;
import com.qualario.jetblackpro.listeners.StopScanHRMListener;

/**
 * Sends control requests to a fitness equipment trainer.
 */

public abstract class FEControl {

    /**
     * Package-private constructor, so only classes in this package can subclass FEControl.
     */
    FEControl() {}

    /**
     * Speed state reported while a spin-down calibration runs; UNRECOGNIZED covers any value the
     * transport reports that has no match here.
     */
    public enum JBSpeedCondition {
        NOT_APPLICABLE,
        CURRENT_SPEED_TOO_LOW,
        CURRENT_SPEED_OK,
        UNRECOGNIZED
    }

    /**
     * PLUGIN_SERVICE_UPGRADE_REQUIRED and REQUEST_NOT_ACCEPTED_BY_TRAINER are reported after the
     * trainer answers, while REQUEST_FAILED_TO_BE_SENT means the request never went out.
     */
    public enum ERROR_SEND {PLUGIN_SERVICE_UPGRADE_REQUIRED, REQUEST_NOT_ACCEPTED_BY_TRAINER, REQUEST_FAILED_TO_BE_SENT}

    /**
     * Save the value of trainer resistance set.
     * @param resistance last resistance sent to the trainer
     */
    abstract void saveTrainerResistanceSent(int resistance);


    /**
     * Set grade for the session
     * @param grade Grade value sent to the trainer that is used to calculate trainer resistance.
     * @param listener When result is SUCCESS it receives the grade, else an error is reported
     */
    abstract void setGrade(float grade, SetGradeListener listener);


    /**
     * Used to adjust the corrective factor of wind speed measure by the equipment.
     *
     * @param coefficient wind resistance coefficient
     * @param listener When result is SUCCESS it receives the coefficient, else an error is reported
     */
    abstract void setWindResistanceCoefficient(float coefficient, SetWindResistanceListener listener);

    /**
     * Set basic resistance for the session
     *
     * @param trainerResistance trainer resistance sent to the trainer.
     * @param listener When result is SUCCESS it receives trainerResistance, else an error is reported
     */
    abstract void setResistance(int trainerResistance, SetBasicResistanceListener listener);

    /**
     * Set target power for the session
     *
     * @param targetPower target power sent to the trainer
     * @param listener  When result is SUCCESS it receives targetPower, else an error is reported
     */
    abstract void setTargetPower(int targetPower, SetTargetPowerListener listener);

    /**
     * Set user configuration for the session
     *
     * @param jbUserConfig user and bike configuration sent to the trainer
     * @param listener When result is SUCCESS it receives jbUserConfig, else an error is reported
     */
    abstract void setUserConfiguration(JBUserConfiguration jbUserConfig, SetUserConfigurationListener listener);

    /**
     * start spin down calibration
     *
     * @param listener receives the request result and calibration events
     */
    abstract void startSpinDownCalibration(SetTrainerCalibrationListener listener);

    /**
     *
     * @return is sensor connected ?
     */
    abstract boolean isConnected();



    /* ----------------- HRM ---------------- */

    abstract void scanHRM(ScanHRMListener listener);

    /**
     * The HRM operations take a listener for their result; an implementation may leave them empty,
     * in which case the listener is never called.
     */
    abstract void stopScanHRM(StopScanHRMListener listener);

    abstract void getHRMAddress(GetHRMAddressListener listener);

    /**
     * The address is passed as raw bytes; its length and byte order are left to the
     * implementation.
     */
    abstract void setHRMAddress(byte[] address, SetHRMAddressListener listener);

    abstract void getHRMConnectionStatus(GetHRMConnectionStatusListener listener);

    abstract void connectToHRM(ConnectToHRMListener listener);

    abstract void disconnectToHRM(DisconnectToHRMListener listener);

}
