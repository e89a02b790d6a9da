/*
 * Drives SensorSetupActivity through the shared setup of SensorTestBase. A BLE trainer and an ANT
 * trainer are each saved, connected and shown on the trainer setup page, and a trainer is refused
 * while a speed sensor holds the connection. Other tests cover the Bluetooth enable request, the
 * location permission requests and the prompt for a missing ANT+ plugin. Each test starts the
 * wizard and acts through its views or the bound service, then checks storage, the service's
 * state, dialogs, toasts or the next activity started.
 */
package com.qualario.jetblackpro.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.HomeTabActivity;
import com.qualario.jetblackpro.activities.fragments.sensor.SensorSetupActivity;
import com.qualario.jetblackpro.stubs.FakeFtmsTrainer;
import com.qualario.jetblackpro.utils.sensor.model.AntFitnessSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.DiscoverError;
import com.qualario.jetblackpro.utils.sensor.saving.SensorStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/**
 * The sensor wizard: finding, saving and connecting trainers, its conflict rule and the Bluetooth
 * and ANT+ plugin prompts.
 */
public class SensorWizardTest extends SensorTestBase {

    @Test
    public void bleTrainerIsSavedConnectedAndLeadsToTrainerSetup() throws Exception {
        SensorSetupActivity wizard = trainerSetup();

        // Storage and the service's saved list each hold exactly the one trainer that was tapped.
        assertEquals(1, new SensorStorage().loadSensors(app).size());
        assertTrue(service.getSavedSensors().get(0).isConnected());
        // ride takes speed, cadence, power and heart rate in that order, as
        // SessionDataCollectorTest's maxima show; one idle is enough for the service to report the
        // 200 W.
        trainer.ride(30, 90, 200, 120);
        idle();
        assertEquals(200, service.getPower());
        assertEquals(TRAINER, text(wizard, R.id.trainer_name_txt));
        // The heart-rate pairing button is shown for this BLE trainer; the ANT test below expects
        // it to be gone.
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.pair_hrm_btn).getVisibility());
        wizard.findViewById(R.id.choose_session_btn).performClick();
        idle();
        // Choosing a session first opens the calibration_recommend dialog; its positive button
        // leads on to HomeTabActivity.
        button(wizard, "calibration_recommend", DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(HomeTabActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void antTrainerIsSavedConnectedAndLeadsToTrainerSetup() throws Exception {
        SensorSetupActivity wizard = start(SensorSetupActivity.class, null);
        // Nothing advertises over BLE in this test; the ANT trainer is listed and tapped without
        // any advertise call.
        assertEquals(View.GONE, wizard.findViewById(R.id.hardware_available_txt).getVisibility());
        tap(wizard, sensor -> sensor instanceof AntFitnessSensorModel);
        await(() -> service.getConnectedAntFitnessSensor() != null);

        assertTrue(service.getSavedSensors().get(0).isConnected());
        wizard.findViewById(R.id.next_btn).performClick();
        idle();
        // The name label is filled in asynchronously, so this waits until it equals the connected
        // ANT sensor's name instead of comparing it with a fixed string.
        await(() -> service.getConnectedAntFitnessSensor().getName().equals(text(wizard, R.id.trainer_name_txt)));
        assertEquals(View.GONE, wizard.findViewById(R.id.pair_hrm_btn).getVisibility());
    }

    @Test
    public void trainerIsRefusedWhileASpeedSensorIsConnected() throws Exception {
        BluetoothDevice speedSensor = ShadowBluetoothDevice.newInstance("C4:00:00:00:00:02");
        shadowOf(speedSensor).setName("Speed");
        // On each GATT connection the interceptor adds the speed service and posts connect to the
        // main looper, so the device links and its service can be discovered.
        shadowOf(speedSensor).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                    UUID.fromString("00001816-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            new Handler(Looper.getMainLooper()).post(gatt::connect);
        });
        SensorSetupActivity wizard = start(SensorSetupActivity.class, null);
        // Advertises this device under the same name and service as it exposes over GATT.
        FakeFtmsTrainer.advertise(speedSensor, "Speed", 0x1816);
        idle();
        tap(wizard, sensor -> "Speed".equals(sensor.getName()));
        await(() -> service.getConnectedSensors().size() == 1);

        // With the speed sensor connected, tapping the ANT trainer opens the conflict dialog; the
        // asserts then show that the trainer was neither saved nor connected.
        tap(wizard, sensor -> sensor instanceof AntFitnessSensorModel);
        assertEquals(wizard.getString(R.string.sensor_connection_conflict_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(1, service.getSavedSensors().size());
        assertEquals(null, service.getConnectedAntFitnessSensor());
    }

    @Test
    public void bluetoothOffIsAskedToBeEnabledAndAntStillSearches() throws Exception {
        // Bluetooth is turned off before the wizard starts, so the enable request comes from the
        // wizard's start-up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SensorSetupActivity wizard = start(SensorSetupActivity.class, null);

        Intent request = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Cancelling the request brings up the not-enabled toast; the tap afterwards shows that
        // the ANT trainer is still listed without Bluetooth.
        shadowOf(wizard).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(wizard.getString(R.string.bluetooth_not_enable), ShadowToast.getTextOfLatestToast());
        tap(wizard, sensor -> sensor instanceof AntFitnessSensorModel);
    }

    @Test
    public void locationIsAskedForBeforeTheSearch() throws Exception {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        // Both permissions are denied so the wizard has to ask for them before it can search.
        shadowOf(app).denyPermissions(location);
        SensorSetupActivity wizard = start(SensorSetupActivity.class, null);

        // From API 30 background location is asked for on its own, after fine location. Each
        // answer comes back the way the system sends it, which ends that request.
        for (String permission : location) {
            ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
            assertArrayEquals(new String[]{permission}, request.requestedPermissions);
            shadowOf(app).grantPermissions(permission);
            // Granting alone does not answer the request. The activity learns the outcome only
            // when this result is dispatched under the requestPermissions prefix with the names
            // and results extras, and only after that does the next request or the search follow.
            shadowOf(wizard).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                    new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        }
        tap(wizard, sensor -> sensor instanceof AntFitnessSensorModel);
    }

    @Test
    public void missingAntPluginOffersItsStorePage() throws Exception {
        SensorSetupActivity wizard = start(SensorSetupActivity.class, null);
        // Calls the service's error callback directly with a null sensor; the wizard answers by
        // showing the missing_ant_plugin dialog.
        service.onDiscoveredError(null, DiscoverError.DEPENDENCY_NOT_INSTALLED);
        idle();

        button(wizard, "missing_ant_plugin", DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the store page of the ANT+ plugin package through its market
        // URI.
        assertEquals("market://details?id=com.dsi.ant.plugins.antplus", shadowOf(wizard).getNextStartedActivity().getDataString());
    }
}
