/*
 * Fans control commands out to a fixed set of fitness-equipment controls. Each public command
 * walks the list, forwards the request to every control whose isConnected() is true, and, when
 * none is connected, reports onErrorDeviceNotFound to the caller's listener if one was given.
 * Resistance and grade are first multiplied by the selected rider coefficient, while the results
 * reported back carry the value the caller asked for. Sent resistance and target power are also
 * pushed to the OnDataListener given at construction, both on success and when no device is found,
 * so it sees the requested value even without hardware. Because forwarding is per connected
 * control, a caller's listener can fire once for each connected device.
 */
package com.qualario.jetblackpro.utils.sensor.fitnesscontrol;

import com.qualario.jetblackpro.AppApplication;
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
import com.qualario.jetblackpro.models.RiderCoefficientModel;
import com.qualario.jetblackpro.models.WhisperProTrainer;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

import java.util.ArrayList;
import java.util.List;

public class FEControlManager {
    /**
     * Own copy of the controls, made in the constructor, so later adds or removes on the caller's
     * list do not change which devices are addressed.
     */
    private List<FEControl> feControls;
    /**
     * Receives every resistance and target-power value reported by setBasicResistance and
     * setTargetPower; it is called there without a null check, so it must be non-null before
     * either of those methods is used.
     */
    private OnDataListener onDataListener;
    public FEControlManager(OnDataListener onDataListener, List<FEControl> feControls){
        this.onDataListener = onDataListener;
        this.feControls = new ArrayList<>();
        this.feControls.addAll(feControls);
    }

    /**
     * Pushes the current settings to every connected control with a listener that only logs the
     * outcome, so callers get no result back.
     */
    public void updateUserConfiguration(){
        updateUserConfiguration(new SetUserConfigurationListener(){

            @Override
            public void onSuccess(JBUserConfiguration userConfiguration) {
                Log.d("Set user configuration success "+userConfiguration.toString());
            }

            @Override
            public void onError(FEControl.ERROR_SEND error, SensorModel sensorModel) {
                Log.w("Set user configuration error: "+error);
            }

            @Override
            public void onErrorDeviceNotFound() {
                Log.w("Set user configuration error: no device found");
            }
        });
    }

    /**
     * Builds a fresh configuration from the stored settings on each call, so a settings change is
     * picked up the next time this runs.
     */
    private void updateUserConfiguration(SetUserConfigurationListener setUserConfigurationListener){
        setUserConfiguration(JBUserConfiguration.createFromSetting(), setUserConfigurationListener);
    }

    /**
     * Hands the same configuration object and listener to each connected control; this method
     * itself reports only the case where no control is connected, and a null listener simply skips
     * that report.
     */
    private void setUserConfiguration(JBUserConfiguration jbUserConfiguration, SetUserConfigurationListener setUserConfigurationListener){
        boolean deviceNotFound = true;
        for (final FEControl feControl : feControls) {
            if (feControl.isConnected()) {
                deviceNotFound = false;
                feControl.setUserConfiguration(jbUserConfiguration, setUserConfigurationListener);
            }
        }
        if(deviceNotFound && setUserConfigurationListener != null){
            setUserConfigurationListener.onErrorDeviceNotFound();
        }
    }

    /**
     * set trainer resistance, scaled by the selected rider coefficient
     * */
    public void setBasicResistance(final int trainerResistance, final SetBasicResistanceListener setBasicResistanceListener){
        // The range check applies to the requested value before the rider coefficient is applied,
        // so the scaled value is not checked again in this method.
        if(WhisperProTrainer.isResistanceOutOfRange(trainerResistance)){
            if(setBasicResistanceListener != null){
                setBasicResistanceListener.onErrorResistanceOutOfRange();
            }
            return;
        }
        boolean deviceNotFound = true;
        float newTrainerResistance = useRiderCalibration(trainerResistance);

        // Scaling then truncates toward zero: 50 with coefficient 0.8 sends 40, and 45 with 0.7
        // gives 31.5, which becomes 31.
        final int num = (int) (newTrainerResistance);
        for (final FEControl feControl : feControls) {
            if (feControl.isConnected()) {
                deviceNotFound = false;
                feControl.setResistance(num, new SetBasicResistanceListener() {
                    @Override
                    public void onSuccess(int resistanceSent) {
                        // Success reports the unscaled trainerResistance, not the resistanceSent
                        // value from the control, to the data listener, to the control's saved
                        // state and to the caller.
                        onDataListener.onTrainerResistanceSent(trainerResistance);
                        feControl.saveTrainerResistanceSent(trainerResistance);
                        if(setBasicResistanceListener != null){
                            setBasicResistanceListener.onSuccess(trainerResistance);
                        }
                    }

                    @Override
                    public void onError(FEControl.ERROR_SEND error, SensorModel sensorModel) {
                        if(setBasicResistanceListener != null){
                            setBasicResistanceListener.onError(error, sensorModel);
                        }
                    }

                    @Override
                    public void onErrorDeviceNotFound() {
                        // A not-found error coming from the control still publishes the requested
                        // value, matching the no-device branch below.
                        onDataListener.onTrainerResistanceSent(trainerResistance);
                        if(setBasicResistanceListener != null){
                            setBasicResistanceListener.onErrorDeviceNotFound();
                        }
                    }

                    @Override
                    public void onErrorResistanceOutOfRange() {
                        if(setBasicResistanceListener != null){
                            setBasicResistanceListener.onErrorResistanceOutOfRange();
                        }
                    }

                    @Override
                    public void onStartAgain() {
                        if(setBasicResistanceListener != null){
                            setBasicResistanceListener.onStartAgain();
                        }
                    }
                });
            }
        }
        // Reached only when no control reported isConnected(); the data listener still gets the
        // requested resistance before the caller's listener is told that no device was found.
        if(deviceNotFound){
            onDataListener.onTrainerResistanceSent(trainerResistance);
            if(setBasicResistanceListener != null){
                setBasicResistanceListener.onErrorDeviceNotFound();
            }
        }
    }

    /**
     * Target power is sent unscaled; on success the data listener and the caller get the power
     * value the control reports, while both not-found paths report the requested targetPower.
     */
    public void setTargetPower(final int targetPower, final SetTargetPowerListener setTargetPowerListener){
        boolean deviceNotFound = true;
        for (final FEControl feControl : feControls) {
            if (feControl.isConnected()) {
                deviceNotFound = false;
                feControl.setTargetPower(targetPower, new SetTargetPowerListener() {
                    @Override
                    public void onSuccess(int power) {
                        onDataListener.onTargetPowerSent(power);
                        if(setTargetPowerListener != null){
                            setTargetPowerListener.onSuccess(power);
                        }
                    }

                    @Override
                    public void onError(FEControl.ERROR_SEND error, SensorModel sensorModel) {
                        if(setTargetPowerListener != null){
                            setTargetPowerListener.onError(error, sensorModel);
                        }
                    }

                    @Override
                    public void onErrorDeviceNotFound() {
                        onDataListener.onTargetPowerSent(targetPower);
                        if(setTargetPowerListener != null){
                            setTargetPowerListener.onErrorDeviceNotFound();
                        }
                    }

                    @Override
                    public void onStartAgain() {
                        if(setTargetPowerListener != null){
                            setTargetPowerListener.onStartAgain();
                        }
                    }
                });
            }
        }
        if(deviceNotFound){
            onDataListener.onTargetPowerSent(targetPower);
            if(setTargetPowerListener != null){
                setTargetPowerListener.onErrorDeviceNotFound();
            }
        }
    }

    public void setGrade(final float grade, final SetGradeListener setGradeListener){
        // Grade is scaled by the rider coefficient like resistance but stays a float: 5.0 with
        // coefficient 0.8 is sent as 4.0, yet onSuccess reports 5.0 to the caller.
        final float newGrade = useRiderCalibration(grade);
        boolean deviceNotFound = true;
        for (final FEControl feControl : feControls) {
            if (feControl.isConnected()) {
                deviceNotFound = false;
                feControl.setGrade(newGrade, new SetGradeListener() {
                    @Override
                    public void onSuccess(float gradeSent) {
                        if(setGradeListener != null){
                            setGradeListener.onSuccess(grade);
                        }
                    }

                    @Override
                    public void onError(FEControl.ERROR_SEND error, SensorModel sensorModel) {
                        if(setGradeListener != null){
                            setGradeListener.onError(error, sensorModel);
                        }
                    }

                    @Override
                    public void onErrorDeviceNotFound() {
                        if(setGradeListener != null){
                            setGradeListener.onErrorDeviceNotFound();
                        }
                    }

                    @Override
                    public void onStartAgain() {
                        if(setGradeListener != null){
                            setGradeListener.onStartAgain();
                        }
                    }
                });
            }
        }
        // Unlike resistance and power, grade never notifies the data listener, neither on success
        // nor when no device is found.
        if(deviceNotFound && setGradeListener != null){
            setGradeListener.onErrorDeviceNotFound();
        }
    }

    public void setWindResistanceCoefficent(float windResistanceCoefficent, final SetWindResistanceListener setWindResistanceListener){
        boolean deviceNotFound = true;
        for (final FEControl feControl : feControls) {
            if (feControl.isConnected()) {
                deviceNotFound = false;
                // The caller's listener goes to each control unwrapped, so all of its callbacks
                // come from the controls themselves, apart from the no-device report below.
                feControl.setWindResistanceCoefficient(windResistanceCoefficent,setWindResistanceListener);
            }
        }
        if(deviceNotFound && setWindResistanceListener != null){
            setWindResistanceListener.onErrorDeviceNotFound();
        }
    }

    public void startSpinDownCalibration(final SetTrainerCalibrationListener trainerCalibrationListener){
        boolean deviceNotFound = true;
        for (final FEControl feControl : feControls) {
            if (feControl.isConnected()) {
                deviceNotFound = false;
                feControl.startSpinDownCalibration(trainerCalibrationListener);
            }
        }
        if(deviceNotFound && trainerCalibrationListener != null){
            trainerCalibrationListener.onErrorDeviceNotFound();
        }
    }

    /**
     * The HRM methods from here down share one shape: the caller's listener is handed unchanged to
     * each connected control, and only the no-device case is answered here; with several controls
     * connected, each one answers the same listener.
     */
    public void getHRMConnectionStatus(final GetHRMConnectionStatusListener getHRMConnectionStatusListener){
        boolean deviceNotFound = true;
        for (final FEControl feControl : feControls) {
            if (feControl.isConnected()) {
                deviceNotFound = false;
                feControl.getHRMConnectionStatus(getHRMConnectionStatusListener);
            }
        }
        if(deviceNotFound && getHRMConnectionStatusListener != null){
            getHRMConnectionStatusListener.onErrorDeviceNotFound();
        }
    }

    public void scanHRM(final ScanHRMListener scanHRMListener){
        boolean deviceNotFound = true;
        for (final FEControl feControl : feControls) {
            if (feControl.isConnected()) {
                deviceNotFound = false;
                feControl.scanHRM(scanHRMListener);
            }
        }
        if(deviceNotFound && scanHRMListener != null){
            scanHRMListener.onErrorDeviceNotFound();
        }
    }

    public void stopScanHRM(final StopScanHRMListener stopScanHRMListener){
        boolean deviceNotFound = true;
        for (final FEControl feControl : feControls) {
            if (feControl.isConnected()) {
                deviceNotFound = false;
                feControl.stopScanHRM(stopScanHRMListener);
            }
        }
        if(deviceNotFound && stopScanHRMListener != null){
            stopScanHRMListener.onErrorDeviceNotFound();
        }
    }

    public void setHRMAddress(byte[] address, final SetHRMAddressListener setHRMAddressListener){
        boolean deviceNotFound = true;
        for (final FEControl feControl : feControls) {
            if (feControl.isConnected()) {
                deviceNotFound = false;
                // Every connected control receives the same address array instance.
                feControl.setHRMAddress(address, setHRMAddressListener);
            }
        }
        if(deviceNotFound && setHRMAddressListener != null){
            setHRMAddressListener.onErrorDeviceNotFound();
        }
    }

    public void getHRMAddress(final GetHRMAddressListener getHRMAddressListener){
        boolean deviceNotFound = true;
        for (final FEControl feControl : feControls) {
            if (feControl.isConnected()) {
                deviceNotFound = false;
                feControl.getHRMAddress(getHRMAddressListener);
            }
        }
        if(deviceNotFound && getHRMAddressListener != null){
            getHRMAddressListener.onErrorDeviceNotFound();
        }
    }

    public void connectToHRM(final ConnectToHRMListener connectToHRMListener){
        boolean deviceNotFound = true;
        for (final FEControl feControl : feControls) {
            if (feControl.isConnected()) {
                deviceNotFound = false;
                feControl.connectToHRM(connectToHRMListener);
            }
        }
        if(deviceNotFound && connectToHRMListener != null){
            connectToHRMListener.onErrorDeviceNotFound();
        }
    }

    public void disconnectToHRM(final DisconnectToHRMListener disconnectToHRMListener){
        boolean deviceNotFound = true;
        for (final FEControl feControl : feControls) {
            if (feControl.isConnected()) {
                deviceNotFound = false;
                feControl.disconnectToHRM(disconnectToHRMListener);
            }
        }
        if(deviceNotFound && disconnectToHRMListener != null){
            disconnectToHRMListener.onErrorDeviceNotFound();
        }
    }
    /**
     * The selected RiderCoefficientModel value (0.6 to 1) is used as a multiplier.
     */
    private float useRiderCalibration(float oldResistance){
        // The coefficient is looked up through the application-wide selection on every call, so
        // changing the selected rider takes effect on the next resistance or grade command without
        // rebuilding this manager.
        float coId = RiderCoefficientModel.getSelected(AppApplication.get()).getValue();
        return oldResistance * coId;
    }

    /**
     * Callback for the values the manager reports after resistance or target-power commands,
     * whether or not a device accepted them.
     */
    public interface OnDataListener{
        void onTrainerResistanceSent(int resistance);
        void onTargetPowerSent(int targetPower);
    }
}
