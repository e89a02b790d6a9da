/*
 * Drives an ANT+ FE-C trainer through the ANT+ plugin's fitness equipment control object, which it
 * fetches from the wrapped AntFitnessSensorModel on every request. Each setter follows one
 * pattern. It casts the control and issues the request with a receiver that maps the final
 * RequestStatus onto the caller's listener. If the control is absent or the request call returns
 * false, it reports REQUEST_FAILED_TO_BE_SENT at once. Spin-down calibration adds a second stage:
 * after the trainer accepts the request, calibration progress and result events are subscribed and
 * their data is converted to the listener's own types.
 */
package com.qualario.jetblackpro.utils.sensor.fitnesscontrol;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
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
import com.qualario.jetblackpro.utils.sensor.model.AntFitnessSensorModel;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Control equipment supported by FE-C on the ANT+ channel.
 */

public class FEControlANT extends FEControl {

    /**
     * Source of both the connection state and the plugin control object. The control is fetched
     * from it at each call rather than kept here, and a null control makes every request fail with
     * REQUEST_FAILED_TO_BE_SENT.
     */
    private AntFitnessSensorModel fitnessSensor;

    /**
     * The model is stored as given; a null model makes every method here throw
     * NullPointerException on first use.
     */
    public FEControlANT(AntFitnessSensorModel fitnessSensor) {
        this.fitnessSensor = fitnessSensor;
    }

    @Override
    public boolean isConnected() {
        return fitnessSensor.isConnected();
    }

    @Override
    public void setUserConfiguration(final JBUserConfiguration jbUserConfig, final SetUserConfigurationListener listener) {
        // The cast assumes the model holds an AntPlusFitnessEquipmentPcc; any other non-null type
        // throws ClassCastException here.
        final AntPlusFitnessEquipmentPcc sensorControl = (AntPlusFitnessEquipmentPcc) fitnessSensor.getSensorControl();
        boolean requestAccepted;
        if (sensorControl != null) {
            // The return value only says whether the request was handed off. The trainer's answer
            // arrives later through the receiver below, so onSuccess or onError can reach the
            // listener after this method has returned.
            requestAccepted = sensorControl.requestSetUserConfiguration(createAntUserConfiguration(jbUserConfig), new AntPlusCommonPcc.IRequestFinishedReceiver() {
                @Override
                public void onNewRequestFinished(RequestStatus requestStatus) {
                    // Maps the trainer's status onto three outcomes. SUCCESS echoes the
                    // configuration that was sent, a plugin version failure asks for a service
                    // upgrade, and every other status becomes REQUEST_NOT_ACCEPTED_BY_TRAINER.
                    switch (requestStatus) {
                        case SUCCESS:
                            listener.onSuccess(jbUserConfig);
                            break;
                        case FAIL_PLUGINS_SERVICE_VERSION:
                            listener.onError(ERROR_SEND.PLUGIN_SERVICE_UPGRADE_REQUIRED, fitnessSensor);
                            break;
                        default:
                            listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                            break;
                    };
                }
            });
        } else {
            requestAccepted = false;
        }

        // Covers both a missing control and a refused hand-off, and reports on the calling thread,
        // so callers must be ready for onError before this method returns.
        if (!requestAccepted) {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }

    /**
     * Each number goes through String.valueOf, so it becomes its shortest decimal text before
     * BigDecimal parses it. For example, a bike weight of 8.2 is sent as exactly 8.2, not as the
     * long binary expansion that constructing BigDecimal straight from the number would give.
     */
    private AntPlusFitnessEquipmentPcc.UserConfiguration createAntUserConfiguration(final JBUserConfiguration jbUserConfig) {
        final AntPlusFitnessEquipmentPcc.UserConfiguration antUserConfig = new AntPlusFitnessEquipmentPcc.UserConfiguration();
        antUserConfig.bicycleWeight = new BigDecimal(String.valueOf(jbUserConfig.getBikeWeight()));
        antUserConfig.userWeight = new BigDecimal(String.valueOf(jbUserConfig.getUserWeight()));
        antUserConfig.gearRatio = new BigDecimal(String.valueOf(jbUserConfig.getGearRatio()));
        antUserConfig.bicycleWheelDiameter = new BigDecimal(String.valueOf(jbUserConfig.getBicycleWheelDiameter()));
        return antUserConfig;
    }

    @Override
    void setWindResistanceCoefficient(float coefficient, final SetWindResistanceListener listener) {
        final float finalCoefficient = coefficient;

        AntPlusFitnessEquipmentPcc sensorControl = (AntPlusFitnessEquipmentPcc) fitnessSensor.getSensorControl();
        boolean requestAccepted;
        if (sensorControl != null) {
            // new BigDecimal(coefficient) widens the float to double and keeps its exact binary
            // value, unlike the String.valueOf route used for the user configuration. So 0.5f
            // stays 0.5, while 0.51f becomes a long fraction slightly below 0.51.
            requestAccepted = sensorControl.getTrainerMethods().requestSetWindResistance(new BigDecimal(coefficient),
                    null,
                    null,
                    new AntPlusCommonPcc.IRequestFinishedReceiver() {
                        @Override
                        public void onNewRequestFinished(RequestStatus requestStatus) {
                            switch (requestStatus) {
                                case SUCCESS:
                                    // The listener gets the coefficient as requested, not any
                                    // value read back from the trainer.
                                    listener.onSuccess(finalCoefficient);
                                    break;
                                case FAIL_PLUGINS_SERVICE_VERSION:
                                    listener.onError(ERROR_SEND.PLUGIN_SERVICE_UPGRADE_REQUIRED, fitnessSensor);
                                    break;
                                default:
                                    listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                                    break;
                            }
                        }
                    }
            );
        } else {
            requestAccepted = false;
        }

        if (!requestAccepted) {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }


    @Override
    public void setResistance(int trainerResistance, final SetBasicResistanceListener listener) {
        final int finalResistance = trainerResistance;

        AntPlusFitnessEquipmentPcc sensorControl = (AntPlusFitnessEquipmentPcc) fitnessSensor.getSensorControl();
        boolean requestAccepted;
        if (sensorControl != null) {
            // The int converts to BigDecimal exactly, so a resistance of 40 is sent as 40, and no
            // range check is made here. Sending does not record the value;
            // saveTrainerResistanceSent must be called separately to update the model.
            requestAccepted = sensorControl.getTrainerMethods().requestSetBasicResistance(new BigDecimal(trainerResistance), new AntPlusCommonPcc.IRequestFinishedReceiver() {
                @Override
                public void onNewRequestFinished(RequestStatus requestStatus) {
                    switch (requestStatus) {
                        case SUCCESS:
                            listener.onSuccess(finalResistance);
                            break;
                        case FAIL_PLUGINS_SERVICE_VERSION:
                            listener.onError(ERROR_SEND.PLUGIN_SERVICE_UPGRADE_REQUIRED, fitnessSensor);
                            break;
                        default:
                            listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                            break;
                    };
                }
            });
        } else {
            requestAccepted = false;
        }

        if (!requestAccepted) {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }

    @Override
    public void setTargetPower(int targetPower, final SetTargetPowerListener listener) {
        final int finalTargetPower = targetPower;
        AntPlusFitnessEquipmentPcc sensorControl = (AntPlusFitnessEquipmentPcc) fitnessSensor.getSensorControl();
        boolean requestAccepted;
        if (sensorControl != null) {
            // As with resistance, the int target power converts exactly and is echoed unchanged to
            // onSuccess when the trainer accepts it.
            requestAccepted = sensorControl.getTrainerMethods().requestSetTargetPower(new BigDecimal(targetPower), new AntPlusCommonPcc.IRequestFinishedReceiver() {
                @Override
                public void onNewRequestFinished(RequestStatus requestStatus) {
                    switch (requestStatus) {
                        case SUCCESS:
                            listener.onSuccess(finalTargetPower);
                            break;
                        case FAIL_PLUGINS_SERVICE_VERSION:
                            listener.onError(ERROR_SEND.PLUGIN_SERVICE_UPGRADE_REQUIRED, fitnessSensor);
                            break;
                        default:
                            listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                            break;
                    };
                }
            });
        } else {
            requestAccepted = false;
        }

        if (!requestAccepted) {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }

    }

    @Override
    void setGrade(float grade, final SetGradeListener listener) {
        final float finalGrade = grade;
        AntPlusFitnessEquipmentPcc sensorControl = (AntPlusFitnessEquipmentPcc) fitnessSensor.getSensorControl();
        boolean requestAccepted;
        if (sensorControl != null) {
            // The grade goes out as a track resistance request. Like the wind coefficient, it is
            // built from the float's binary value, so 2.5f is sent exactly but 1.1f carries a
            // small binary error.
            requestAccepted = sensorControl.getTrainerMethods().requestSetTrackResistance(new BigDecimal(grade),
                    null,
                    new AntPlusCommonPcc.IRequestFinishedReceiver() {
                        @Override
                        public void onNewRequestFinished(RequestStatus requestStatus) {
                            switch (requestStatus) {
                                case SUCCESS:
                                    listener.onSuccess(finalGrade);
                                    break;
                                case FAIL_PLUGINS_SERVICE_VERSION:
                                    listener.onError(ERROR_SEND.PLUGIN_SERVICE_UPGRADE_REQUIRED, fitnessSensor);
                                    break;
                                default:
                                    listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                                    break;
                            }
                        }
                    }
            );
        } else {
            requestAccepted = false;
        }

        if (!requestAccepted) {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }

    @Override
    public void startSpinDownCalibration(final SetTrainerCalibrationListener listener) {
        AntPlusFitnessEquipmentPcc sensorControl = (AntPlusFitnessEquipmentPcc) fitnessSensor.getSensorControl();
        boolean requestAccepted;
        if (sensorControl != null) {
            requestAccepted = sensorControl.requestSpinDownCalibration(new AntPlusCommonPcc.IRequestFinishedReceiver() {
                @Override
                public void onNewRequestFinished(RequestStatus requestStatus) {
                    switch (requestStatus) {
                        case SUCCESS:
                            // onSuccess is called before the progress and result subscriptions are
                            // made. Any calibration callbacks from those subscriptions therefore
                            // follow the acceptance callback.
                            listener.onSuccess();
                            subscribeANTCalibrationInProgressEvent(listener);
                            subscribeANTCalibrationResponseEvent(listener);
                            break;
                        case FAIL_PLUGINS_SERVICE_VERSION:
                            listener.onError(ERROR_SEND.PLUGIN_SERVICE_UPGRADE_REQUIRED, fitnessSensor);
                            break;
                        default:
                            listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                            break;
                    }
                }
            }, null, null);
        } else {
            requestAccepted = false;
        }

        if (!requestAccepted) {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }


    @Override
    void saveTrainerResistanceSent(int resistance) {
        // Only stores the value on the model; nothing is sent to the trainer.
        fitnessSensor.setLastResistanceSent(resistance);
    }


    /**
     * Runs later, from the request receiver, so it fetches the control again. If the control is
     * null by then, no progress events are subscribed and the listener receives no progress
     * updates.
     */
    private void subscribeANTCalibrationInProgressEvent(final SetTrainerCalibrationListener listener) {
        AntPlusFitnessEquipmentPcc sensorControl = (AntPlusFitnessEquipmentPcc) fitnessSensor.getSensorControl();
        if (sensorControl != null) {
            sensorControl.subscribeCalibrationInProgressEvent(new AntPlusFitnessEquipmentPcc.ICalibrationInProgressReceiver() {
                @Override
                public void onNewCalibrationInProgress(long antEstimatedTimestamp, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.CalibrationInProgress calibrationInProgress) {
                    // Null progress data is dropped. A null target speed is passed on as 0, so the
                    // listener cannot tell an unknown target from a zero one.
                    if (calibrationInProgress != null) {
                        JBSpeedCondition speedCondition = convertFromAntSpeedCondition(calibrationInProgress.speedCondition);
                        double targetSpeed = calibrationInProgress.targetSpeed != null ? calibrationInProgress.targetSpeed.doubleValue() : 0d;
                        listener.onCalibrationInProgress(speedCondition, targetSpeed);
                    }

                }
            });
        }
    }

    /**
     * Copies the three known ANT conditions one to one and folds any other value into
     * UNRECOGNIZED. A null condition is not handled and makes the switch throw
     * NullPointerException.
     */
    private JBSpeedCondition convertFromAntSpeedCondition(AntPlusFitnessEquipmentPcc.CalibrationInProgress.SpeedCondition speedCondition) {
        switch (speedCondition) {
            case NOT_APPLICABLE:
                return JBSpeedCondition.NOT_APPLICABLE;
            case CURRENT_SPEED_TOO_LOW:
                return JBSpeedCondition.CURRENT_SPEED_TOO_LOW;
            case CURRENT_SPEED_OK:
                return JBSpeedCondition.CURRENT_SPEED_OK;
            default:
                return JBSpeedCondition.UNRECOGNIZED;
        }
    }

    private void subscribeANTCalibrationResponseEvent(final SetTrainerCalibrationListener listener) {
        AntPlusFitnessEquipmentPcc sensorControl = (AntPlusFitnessEquipmentPcc) fitnessSensor.getSensorControl();
        if (sensorControl != null) {
            sensorControl.subscribeCalibrationResponseEvent(new AntPlusFitnessEquipmentPcc.ICalibrationResponseReceiver() {
                @Override
                public void onNewCalibrationResponse(long antEstimatedTimestamp, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.CalibrationResponse calibrationResponse) {
                    if (calibrationResponse != null) {
                        float calibrationTemperature = convertANTCalibrationTempWithOffset(calibrationResponse.temperature);
                        // A missing zero offset or spin-down time is reported as 0, which the
                        // listener cannot tell apart from a measured zero.
                        int calibrationZeroOffset = calibrationResponse.zeroOffset != null ? calibrationResponse.zeroOffset : 0;
                        int calibrationSpinDownTime = calibrationResponse.spinDownTime != null ? calibrationResponse.spinDownTime : 0;
                        // The success flag alone picks the listener method. Both branches receive
                        // the same three values in the order spin-down time, temperature, zero
                        // offset.
                        if (calibrationResponse.spinDownCalibrationSuccess) {
                            listener.onCalibrationSuccess(calibrationSpinDownTime, calibrationTemperature, calibrationZeroOffset);
                        } else {
                            listener.onCalibrationFailed(calibrationSpinDownTime, calibrationTemperature, calibrationZeroOffset);
                        }
                    }
                }
            });
        }
    }

    // Adds a fixed offset of 25 to the reported calibration temperature
    private float convertANTCalibrationTempWithOffset(BigDecimal antTemperature) {
        // A missing temperature yields 0f without the offset, so a reading of -25 and no reading
        // at all both give 0.
        return antTemperature != null ? antTemperature.floatValue() + 25f : 0f;
    }

    /* --- Fitness Equipment HRM --- */
    @Override
    void scanHRM(ScanHRMListener listener) {

    }

    @Override
    void stopScanHRM(StopScanHRMListener listener) {

    }

    @Override
    void getHRMAddress(GetHRMAddressListener listener) {

    }

    @Override
    void setHRMAddress(byte[] HRMAddressBytes, SetHRMAddressListener listener) {

    }

    @Override
    void getHRMConnectionStatus(GetHRMConnectionStatusListener listener) {

    }

    @Override
    void connectToHRM(ConnectToHRMListener listener) {

    }

    @Override
    void disconnectToHRM(DisconnectToHRMListener listener) {

    }
}
