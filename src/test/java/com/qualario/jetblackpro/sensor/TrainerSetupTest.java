/*
 * Drives the trainer setup screen against a fake FTMS trainer through two flows: a spin-down
 * calibration that ends with a stored result and a move to the home screen, and pairing then
 * unpairing the heart-rate monitor that the trainer reports. Both tests start from trainerSetup()
 * and use await() and idle(), which are inherited from SensorTestBase, to let Bluetooth and UI
 * work finish. Each step clicks, then idles or awaits, then reads, because every dialog or
 * fragment must exist before the next line touches it.
 */
package com.qualario.jetblackpro.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.HomeTabActivity;
import com.qualario.jetblackpro.activities.fragments.sensor.SensorSetupActivity;
import com.qualario.jetblackpro.listeners.DisconnectToHRMListener;
import com.qualario.jetblackpro.models.SpinDownCalibrationModel;
import com.qualario.jetblackpro.stubs.FakeFtmsTrainer;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.HeartRateInSmartTrainer;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The trainer setup after the wizard: spin-down calibration and the trainer's heart-rate monitor.
 */
public class TrainerSetupTest extends SensorTestBase {

    @Test
    public void spinDownCalibrationRunsToAResult() throws Exception {
        SensorSetupActivity wizard = trainerSetup();
        // The session button opens the calibration prompt, and the neutral button of the dialog
        // keyed calibration_recommend starts calibration.
        wizard.findViewById(R.id.choose_session_btn).performClick();
        button(wizard, "calibration_recommend", DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The test waits for the next alert dialog to show before it presses its negative button,
        // because reading the latest dialog too early would reach the previous one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The screen must have made two writes to the trainer by now, and index 1, the second
        // write, is the one whose bytes are checked.
        await(() -> trainer.writes.size() == 2);

        assertArrayEquals(new byte[]{0x13, 0x01}, trainer.writes.get(1));
        // The fake trainer answers on its machine status characteristic, and the screen must turn
        // that answer into the completion text and a stored calibration.
        trainer.notify(FakeFtmsTrainer.MACHINE_STATUS, 0x14, 0x02);
        idle();
        assertEquals(wizard.getString(R.string.spindown_complete), text(wizard, R.id.status_txt));
        assertNotNull(SpinDownCalibrationModel.getLastCalibration(app));
        // Two dialogs are dismissed in turn with their negative buttons, and the test expects the
        // home activity to be started only after the second one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(HomeTabActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trainerListsConnectsAndDisconnectsItsHeartRateMonitor() throws Exception {
        SensorSetupActivity wizard = trainerSetup();
        // The monitor dialog appears asynchronously, so the test polls for the fragment tagged
        // heart_rate_monitor before it reads its list.
        wizard.findViewById(R.id.pair_hrm_btn).performClick();
        await(() -> wizard.getSupportFragmentManager().findFragmentByTag("heart_rate_monitor") != null);
        DialogFragment monitors = (DialogFragment) wizard.getSupportFragmentManager().findFragmentByTag("heart_rate_monitor");
        ListView list = ((AlertDialog) monitors.getDialog()).findViewById(R.id.lv_list_hrm);
        // The list fills as the trainer reports monitors, and exactly one entry is expected from
        // the fake trainer.
        await(() -> list.getAdapter().getCount() == 1);

        HeartRateInSmartTrainer hrm = (HeartRateInSmartTrainer) list.getAdapter().getItem(0);
        assertArrayEquals(HRM_ADDRESS, hrm.address);
        assertTrue(hrm.name.startsWith("HRM-Strap"));
        assertFalse(hrm.isConnected);
        // A click on the only row asks the trainer to connect. The status text turning visible
        // marks the end of that request, and after it the fake trainer and the service's sensor
        // model must both show the monitor as connected.
        list.performItemClick(null, 0, 0);
        await(() -> wizard.findViewById(R.id.hrm_status_txt).getVisibility() == View.VISIBLE);
        assertTrue(trainer.isHrmConnected());
        assertTrue(service.getConnectedBleFitnessSensor().getHRMs().get(0).isConnected);

        // The disconnect goes straight through FEControl with a listener that ignores every
        // outcome, so the only evidence of success is polling the model's isConnected flag and
        // checking the fake trainer.
        service.getFeControl().disconnectToHRM(new DisconnectToHRMListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(FEControl.ERROR_SEND errorSend, SensorModel sensorModel) {
            }

            @Override
            public void onErrorDeviceNotFound() {
            }
        });
        await(() -> !service.getConnectedBleFitnessSensor().getHRMs().get(0).isConnected);
        assertFalse(trainer.isHrmConnected());
    }
}
