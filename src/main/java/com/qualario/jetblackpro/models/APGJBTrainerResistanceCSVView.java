/*
 * Read-only resistance display that hides the step buttons and adds a resend rule to the parent's
 * send logic. A request goes out when it comes from the smart trainer, when the level differs from
 * the shown one, or when the last attempt failed and at least 2 s have passed. lastSentIsSuccess
 * and lastTimeSent carry that state between calls, and callbacks set the flag, refresh the display
 * or show an error.
 */
package com.qualario.jetblackpro.models;

import android.content.Context;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.listeners.SetBasicResistanceListener;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.squareup.otto.Subscribe;

/**
 * Display resistance level value on CSV
 */
@SuppressWarnings("javadoc")
public class APGJBTrainerResistanceCSVView extends APGJBTrainerResistanceView{

    /**
     * Starts false, so an unchanged level is still resent until one send succeeds.
     */
    private boolean lastSentIsSuccess = false;
    /**
     * Zero at start, so the 2 s gap test passes on the first call.
     */
    private long lastTimeSent;

    public APGJBTrainerResistanceCSVView(Context context) {
        super(context);
        setNotEditable();
    }

    @Override
    @Subscribe
    public void onUpdateData(NotificationEvent evt) {
        super.onUpdateData(evt);
    }

    @Override
    public void sendResistanceToTrainer(final int resistanceLevel, final boolean isSmartTrainerCommand) {
        // A non-trainer request for level 0 is dropped, for example when setSensorService passes a
        // last sent level of 0.
        if (!isSmartTrainerCommand && resistanceLevel == 0) {
            return;
        }
        boolean isResistanceChanged = resistanceData.getCurrentValue() != resistanceLevel;
        // Example: a failed send went out at 10,000 ms. A repeat at 11,500 ms is skipped (1,500 <
        // 2,000), and one at 12,100 ms goes out.
        boolean isSendByHr = (System.currentTimeMillis() - lastTimeSent) >= 2000L;
        if (isSmartTrainerCommand || isResistanceChanged || (!lastSentIsSuccess && isSendByHr)) {
            if (sensorService != null) {
                final int convertedResistance = smartTrainer.convertToTrainerResistance(resistanceLevel);
                // Stamped before sending, so the 2 s gap counts from the attempt, not from the
                // reply.
                lastTimeSent = System.currentTimeMillis();
                sensorService.getFeControl().setBasicResistance(convertedResistance, new SetBasicResistanceListener() {
                    @Override
                    public void onSuccess(int resistanceLevel) {
                        lastSentIsSuccess = true;
                        updateRealResistanceData();
                    }

                    @Override
                    public void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel) {
                        lastSentIsSuccess = false;
                        showUpdateResistanceError(getReason(errorSend), sensorModel);
                    }

                    @Override
                    public void onErrorDeviceNotFound() {
                        lastSentIsSuccess = false;
                        // Unlike the parent, this shows the requested level instead of the
                        // service's last sent level.
                        updateResistanceData(resistanceLevel);
                    }

                    @Override
                    public void onErrorResistanceOutOfRange() {
                        lastSentIsSuccess = false;
                        ToastUtil.showWithLimitTime(AppApplication.get().getString(R.string.resistance_is_out_of_range), 5000L);
                    }

                    @Override
                    public void onStartAgain() {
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
}
