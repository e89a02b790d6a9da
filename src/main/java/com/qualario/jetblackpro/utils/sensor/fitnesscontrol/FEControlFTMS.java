/*
 * Sends trainer and heart-rate-monitor commands through the BLE connection held by the sensor
 * model given to the constructor, and reports each outcome to a per-call listener. Most command
 * methods follow one pattern: fetch the current BleRawConnection, build the packet with
 * FtmsPacketUtil, and write it to either the FTMS control point (trainer settings and spin-down)
 * or the JBCS control point (HRM commands). A missing connection, or a write that returns false,
 * maps to REQUEST_FAILED_TO_BE_SENT; an asynchronous onError from the connection maps to
 * REQUEST_NOT_ACCEPTED_BY_TRAINER. Spin-down calibration also registers a state listener whose
 * updates are throttled by a timestamp that is static and so shared across instances.
 */
package com.qualario.jetblackpro.utils.sensor.fitnesscontrol;

import android.util.Log;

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
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.utils.sensor.bluetoothfitnessconnection.BleRawConnection;
import com.qualario.jetblackpro.utils.sensor.bluetoothfitnessconnection.BleRequestFinishReceiver;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;

/**
 * Class for interact with the trainer via FTMS Class
 */

public class FEControlFTMS extends FEControl {
    /**
     * Tag for Android Log output; only the getHRMAddress send failure logs with it.
     */
    public static final String LOG_TAG = FEControlFTMS.class.getSimpleName();

    /**
     * Source of the BLE connection, the min/max resistance range and the last-resistance store;
     * every method reads it at call time, so a connection replaced later is picked up by the next
     * call.
     */
    private WahooSensorModel fitnessSensor;

    /**
     * Time in epoch milliseconds of the last calibration state forwarded to a listener; starting
     * at 0 means the first notification always passes the throttle.
     */
    private static long lastChangeStateCalibration = 0;

    /**
     * Callback handed to the BLE connection so raw calibration state packets reach
     * startSpinDownCalibration, which filters them by rate.
     */
    public interface StateCalibrationListener {
        void changeStateCalibration(byte[] dataResponse);
    }

    public FEControlFTMS(WahooSensorModel fitnessSensor){
        this.fitnessSensor = fitnessSensor;
    }

    @Override
    public boolean isConnected() {
        // Reports whatever the sensor model says; no BLE traffic is involved.
        return fitnessSensor.isConnected();
    }

    @Override
    public void setUserConfiguration(final JBUserConfiguration jbUserConfig, final SetUserConfigurationListener listener){
        BleRawConnection bleConnection = fitnessSensor.getBleConnection();
        if (bleConnection != null) {
            if (!bleConnection.writeOnFTMSControlPointCharacteristic(FtmsPacketUtil.writeUserConfiguration(jbUserConfig), new BleRequestFinishReceiver() {
                @Override
                public void onSuccess(byte[] dataResponse) {
                    listener.onSuccess(jbUserConfig);
                }

                @Override
                public void onError() {
                    listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                }
            })) {
                listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
            }
        } else {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }

    @Override
    void setWindResistanceCoefficient(float value, SetWindResistanceListener listener) {
    }

    @Override
    public void setResistance(final int trainerResistance, final SetBasicResistanceListener listener){
        BleRawConnection bleConnection = fitnessSensor.getBleConnection();
        if (bleConnection != null) {
            // calculate value to send to trainer
            float minResistance = fitnessSensor.getMinResistance();
            float maxResistance = fitnessSensor.getMaxResistance();
            // The 100f divisor forces float division, so 25 gives 0.25 and not 0; e.g. with min 10
            // and max 200, 50 maps to 0.5 * 190 + 10 = 105; values outside 0 to 100 are not
            // clamped and land outside the range.
            float realResistanceLevel = trainerResistance / 100f * (maxResistance - minResistance) + minResistance;

            if (!bleConnection.writeOnFTMSControlPointCharacteristic(FtmsPacketUtil.writeResistance(realResistanceLevel), new BleRequestFinishReceiver() {
                @Override
                public void onSuccess(byte[] dataResponse) {
                    // return trainer resistance requested
                    listener.onSuccess(trainerResistance);
                }

                @Override
                public void onError() {
                    listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                }
            })) {
                listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
            }
        } else {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }

    @Override
    public void setTargetPower(final int targetPower, final SetTargetPowerListener listener){
        BleRawConnection bleConnection = fitnessSensor.getBleConnection();
        if (bleConnection != null) {
            if (!bleConnection.writeOnFTMSControlPointCharacteristic(FtmsPacketUtil.writeTargetPower(targetPower), new BleRequestFinishReceiver() {
                @Override
                public void onSuccess(byte[] dataResponse) {
                    listener.onSuccess(targetPower);
                }

                @Override
                public void onError() {
                    listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                }
            })) {
                listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
            }
        } else {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }

    @Override
    void setGrade(final float grade, final SetGradeListener listener) {
        BleRawConnection bleConnection = fitnessSensor.getBleConnection();
        if (bleConnection != null) {
            if (!bleConnection.writeOnFTMSControlPointCharacteristic(FtmsPacketUtil.writeGrade(grade), new BleRequestFinishReceiver() {
                @Override
                public void onSuccess(byte[] dataResponse) {
                    listener.onSuccess(grade);
                }

                @Override
                public void onError() {
                    listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                }
            })) {
                listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
            }
        } else {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }

    @Override
    public void startSpinDownCalibration(final SetTrainerCalibrationListener listener) {
        BleRawConnection bleConnection = fitnessSensor.getBleConnection();
        if (bleConnection != null) {
            boolean requestSuccess = bleConnection.writeOnFTMSControlPointCharacteristic(FtmsPacketUtil.writeStartSpinDown(),
                    new BleRequestFinishReceiver() {
                        @Override
                        public void onSuccess(byte[] dataResponse) {
                            listener.onSuccess();
                            // Right after onSuccess, the listener receives these two fixed values
                            // as its target-speed response.
                            listener.onResponseTargetSpeed(-1f, 9.72f);
                        }

                        @Override
                        public void onError() {
                            listener.onStartAgain();
                        }
                    });
            // The state listener is registered even when the write above returned false, so
            // calibration updates can still arrive after onStartAgain.
            bleConnection.listenerStateCalibration(new StateCalibrationListener() {
                @Override
                public void changeStateCalibration(byte[] dataResponse) {
                    // updateRate is in seconds and converted to milliseconds below; e.g. 0.5 gives
                    // 500, so a notification less than 500 ms after the last forwarded one is
                    // dropped.
                    float updateRate = UserDefaults.getInstance().getUpdateRate();
                    long now = System.currentTimeMillis();
                    // The timestamp is only updated when a packet is forwarded, so dropped packets
                    // do not push the window forward; being static, it is also not reset between
                    // calibration runs.
                    if(now - lastChangeStateCalibration >= (long) (updateRate*1000)) {
                        listener.onStateCalibrationChange(dataResponse);
                        lastChangeStateCalibration = now;
                    }
                }
            });
            if (!requestSuccess) {
                listener.onStartAgain();
            }
        } else {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }


    @Override
    void saveTrainerResistanceSent(int trainerResistance) {
        fitnessSensor.setLastResistanceSent(trainerResistance);
    }

    @Override
    void getHRMConnectionStatus(final GetHRMConnectionStatusListener listener) {
        BleRawConnection bleConnection = fitnessSensor.getBleConnection();
        if (bleConnection != null) {
            if (!bleConnection.writeOnJBCSControlPointCharacteristic(FtmsPacketUtil.commandForReadHRMConnectionStatus(), new BleRequestFinishReceiver() {
                @Override
                public void onSuccess(byte[] dataResponse) {
                    boolean hasHR = FtmsPacketUtil.getHRMConnectionStatus(dataResponse);
                    listener.onSuccess(hasHR);
                }

                @Override
                public void onError() {
                    listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                }
            })) {
                listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
            }
        } else {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }

    @Override
    void scanHRM(final ScanHRMListener listener) {
        BleRawConnection bleConnection = fitnessSensor.getBleConnection();
        if (bleConnection != null) {
            if (!bleConnection.writeOnJBCSControlPointCharacteristic(FtmsPacketUtil.commandForScanHRM(), new BleRequestFinishReceiver() {
                @Override
                public void onSuccess(byte[] dataResponse) {
                    listener.onSuccess();
                }

                @Override
                public void onError() {
                    listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                }
            })) {
                listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
            }
        } else {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }

    @Override
    void stopScanHRM(final StopScanHRMListener listener) {
        BleRawConnection bleConnection = fitnessSensor.getBleConnection();
        if (bleConnection != null) {
            if (!bleConnection.writeOnJBCSControlPointCharacteristic(FtmsPacketUtil.commandForStopScanHRM(), new BleRequestFinishReceiver() {
                @Override
                public void onSuccess(byte[] dataResponse) {
                    listener.onSuccess();
                }

                @Override
                public void onError() {
                    listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                }
            })) {
                listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
            }
        } else {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }

    @Override
    void setHRMAddress(final byte[] selectedHRM, final SetHRMAddressListener listener) {
        BleRawConnection bleConnection = fitnessSensor.getBleConnection();
        if (bleConnection != null) {
            if (!bleConnection.writeOnJBCSControlPointCharacteristic(FtmsPacketUtil.commandForSetHRMAddress(selectedHRM), new BleRequestFinishReceiver() {
                @Override
                public void onSuccess(byte[] dataResponse) {
                    listener.onSuccess(selectedHRM);
                }

                @Override
                public void onError() {
                    listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                }
            })) {
                listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
            }
        } else {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }

    @Override
    void connectToHRM(final ConnectToHRMListener listener) {
        BleRawConnection bleConnection = fitnessSensor.getBleConnection();
        if (bleConnection != null) {
            if (!bleConnection.writeOnJBCSControlPointCharacteristic(FtmsPacketUtil.commandForConnectToHRM(), new BleRequestFinishReceiver() {
                @Override
                public void onSuccess(byte[] dataResponse) {
                    listener.onSuccess();
                }

                @Override
                public void onError() {
                    listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                }
            })) {
                listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
            }
        } else {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }

    @Override
    void disconnectToHRM(final DisconnectToHRMListener listener) {
        BleRawConnection bleConnection = fitnessSensor.getBleConnection();
        if (bleConnection != null) {
            if (!bleConnection.writeOnJBCSControlPointCharacteristic(FtmsPacketUtil.commandForDisconnectToHRM(), new BleRequestFinishReceiver() {
                @Override
                public void onSuccess(byte[] dataResponse) {
                    listener.onSuccess();
                }

                @Override
                public void onError() {
                    listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                }
            })) {
                listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
            }
        } else {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }

    @Override
    void getHRMAddress(final GetHRMAddressListener listener) {
        BleRawConnection bleConnection = fitnessSensor.getBleConnection();
        if (bleConnection != null) {
            if (!bleConnection.writeOnJBCSControlPointCharacteristic(FtmsPacketUtil.commandForGetHRMAddress(), new BleRequestFinishReceiver() {
                @Override
                public void onSuccess(byte[] dataResponse) {
                    byte[] selectedHRM = FtmsPacketUtil.readHRMAddress(dataResponse);
                    listener.onSuccess(selectedHRM);
                }

                @Override
                public void onError() {
                    listener.onError(ERROR_SEND.REQUEST_NOT_ACCEPTED_BY_TRAINER, fitnessSensor);
                }
            })) {
                // Only this method logs a send failure before reporting it.
                Log.e(LOG_TAG, "Cannot submit getHRMAddress command");
                listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
            }
        } else {
            listener.onError(ERROR_SEND.REQUEST_FAILED_TO_BE_SENT, fitnessSensor);
        }
    }
}
