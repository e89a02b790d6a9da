/*
 * Resistance control view for a smart trainer. The step buttons and setSensorService feed
 * sendResistanceToTrainer, which converts the shown level with smartTrainer and sends it through
 * the sensor service's FE control. Reply callbacks toggle a not-connected icon and show toasts,
 * and a success resyncs the shown value to the service's last sent level. Display changes go
 * through uiHandler, and destroy clears the service so later sends do nothing.
 */
package com.qualario.jetblackpro.models;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.customviews.APGTrainerResistanceView;
import com.qualario.jetblackpro.listeners.SetBasicResistanceListener;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.squareup.otto.Subscribe;

/**
 * Custom view for displaying QualaRio smart trainer resistance
 */
public class APGJBTrainerResistanceView extends APGTrainerResistanceView {

    /**
     * Set once and never cleared here, so the device-not-found toast appears at most once per
     * view.
     */
    private boolean isShownMessageNotConnected = false;
    private View deviceNotConnectedIcon;

    /**
     * Created in init with no Looper argument, so it posts to the thread that ran init. Reply
     * callbacks use it for icon and value changes.
     */
    protected Handler uiHandler;
    protected WhisperProTrainer smartTrainer;
    /**
     * Null until setSensorService and after destroy; each send and resync checks it first.
     */
    protected HardwareConnectorService sensorService;

    public APGJBTrainerResistanceView(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        deviceNotConnectedIcon = findViewById(R.id.device_not_connected);
        uiHandler = new Handler();

        // Init smart trainer
        smartTrainer = new WhisperProTrainer();

        // Create resistance data
        APGTrainerResistanceData resistanceData = APGTrainerResistanceData.trainerResistanceDataWithMinimumValue(1, 20, 0);
        setResistanceData(resistanceData);
    }

    /* Update data from smart trainer */
    @Override
    @Subscribe
    public void onUpdateData(NotificationEvent evt) {
        super.onUpdateData(evt);
    }

    /**
     * Attaching a service replays its last sent level. In this class it goes out only if it
     * differs from the shown level.
     */
    public void setSensorService(HardwareConnectorService sensorService) {
        this.sensorService = sensorService;
        if (sensorService != null) {
            sendResistanceToTrainer(sensorService.getLastResistanceLevelSent(), false);
        }
    }

    public void setNotEditable() {
        decreaseLayout.setVisibility(View.INVISIBLE);
        increaseLayout.setVisibility(View.INVISIBLE);
    }

    public void setEditable() {
        decreaseLayout.setVisibility(View.VISIBLE);
        increaseLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Steps one from the shown level without clamping. For example, with 5 shown, the increase
        // button sends 6, converted before sending.
        int resistanceLevel = resistanceData.getCurrentValue();
        switch (v.getId()) {
            case R.id.decrease_layout:
                sendResistanceToTrainer(resistanceLevel - 1, true);
                break;
            case R.id.increase_layout:
                sendResistanceToTrainer(resistanceLevel + 1, true);
                break;
        }
    }

    /**
     * Sends only when the requested level differs from the shown one and a service is attached.
     * The shown value is not changed until a reply arrives.
     */
    public void sendResistanceToTrainer(final int resistanceLevel, final boolean isSmartTrainerCommand) {
        if (resistanceData.getCurrentValue() != resistanceLevel) {
            if (sensorService != null) {
                // The FE control receives the converted trainer value, not the shown level.
                final int pcLevel = smartTrainer.convertToTrainerResistance(resistanceLevel);
                sensorService.getFeControl().setBasicResistance(pcLevel, new SetBasicResistanceListener() {
                    @Override
                    public void onSuccess(int resistanceLevel) {
                        // A reply hides the not-connected icon. The shown value then comes from
                        // the service's last sent level, not from this callback's argument.
                        showSmartTrainerConnected();
                        updateRealResistanceData();
                    }

                    @Override
                    public void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel) {
                        // The icon is hidden here too, the shown level stays as it was, and a
                        // toast gives the reason.
                        showSmartTrainerConnected();
                        showUpdateResistanceError(getReason(errorSend), sensorModel);
                    }

                    @Override
                    public void onErrorDeviceNotFound() {
                        // Shows the icon and one-time toast, then resyncs the shown level from the
                        // service.
                        showSmartTrainerNotConnected();
                        updateRealResistanceData();
                    }

                    @Override
                    public void onErrorResistanceOutOfRange() {
                        // Only a toast is shown; the shown level is left unchanged.
                        ToastUtil.showWithLimitTime(AppApplication.get().getString(R.string.resistance_is_out_of_range), 5000L);
                    }

                    @Override
                    public void onStartAgain() {
                        // Resends the same outer request after 5000 ms. The retry repeats the
                        // level and service checks, so it does nothing once destroy has run.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendResistanceToTrainer(resistanceLevel, isSmartTrainerCommand);
                            }
                        }, 5000L);
                    }
                });
            }
        }
    }

    private void showSmartTrainerConnected() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                deviceNotConnectedIcon.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void showSmartTrainerNotConnected() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                deviceNotConnectedIcon.setVisibility(View.VISIBLE);
            }
        });
        if (!isShownMessageNotConnected) {
            final String messageNotConnectedDevice = AppApplication.get().getString(R.string.fitness_equipment_device_not_found);
            ToastUtil.showWithLimitTime(messageNotConnectedDevice, 5000L);
            isShownMessageNotConnected = true;
        }
    }

    protected void updateRealResistanceData() {
        // Read once into a local so that a destroy() between the null check and the call cannot
        // raise NullPointerException.
        HardwareConnectorService sensorService = this.sensorService;
        if (sensorService != null) {
            updateResistanceData(sensorService.getLastResistanceLevelSent());
        }
    }

    protected void updateResistanceData(final int resistanceLevel) {
        // The model is updated first, on the calling thread, so the posted refresh reads the new
        // value.
        resistanceData.setCurrentValue(resistanceLevel);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateCurrentResistanceValue();
            }
        });
        // The delegate, when set, hears the new level at once rather than after the posted UI
        // refresh.
        if (trainerDelegate != null) {
            trainerDelegate.resistanceChanged(resistanceLevel);
        }
    }

    /**
     * Two errors get specific text, and any other ERROR_SEND gets the generic send-failure
     * message. A null value throws at the switch.
     */
    protected String getReason(FEControl.ERROR_SEND errorSend) {
        switch (errorSend) {
            case PLUGIN_SERVICE_UPGRADE_REQUIRED:
                return AppApplication.get().getString(R.string.plugin_service_upgrade_required);
            case REQUEST_NOT_ACCEPTED_BY_TRAINER:
                return AppApplication.get().getString(R.string.request_not_accepted_by_trainer);
            default:
                return AppApplication.get().getString(R.string.request_failed_to_be_sent);
        }
    }

    protected void showUpdateResistanceError(String reason, SensorModel sensorModel) {
        // sensorModel must be non-null, because its name and protocol fill the message along with
        // the reason.
        final String message = AppApplication.get().getString(R.string.fitness_set_resistance_error, sensorModel.getName(), sensorModel.getProtocolTypeString(), reason);
        ToastUtil.showWithLimitTime(message, 5000L);
    }

    /**
     * Pending delayed retries still run, but they find no service and stop.
     */
    public void destroy() {
        sensorService = null;
    }
}
