/*
 * Lists the sensors found by discovery, grouped by sensor type in an expandable list, and connects
 * or disconnects a sensor when its row is tapped. Once the hardware connector service is bound, it
 * shows which of ANT and BLE are unavailable and runs the Bluetooth permission and enable checks
 * through BluetoothPermissionHandle. Discovery starts when those checks end, whether they succeed
 * or fail, and it stops in onStop. Each discovery, connection or capability event from the base
 * class rebuilds the adapter from the current sensor list. The Next button goes to smart trainer
 * setup when a fitness sensor is connected, and otherwise to the home screen.
 */
package com.qualario.jetblackpro.activities.fragments.sensor;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.HomeTabActivity;
import com.qualario.jetblackpro.activities.fragments.base.HardwareConnectorFragment;
import com.qualario.jetblackpro.activities.fragments.settings.sensors.AntInstallServiceDialogFragment;
import com.qualario.jetblackpro.activities.fragments.settings.sensors.SensorFragment;
import com.qualario.jetblackpro.adapters.SensorTypeConnectionAdapter;
import com.qualario.jetblackpro.customviews.cradleLoading.NewtonCradleLoading;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.sensor.BluetoothPermissionHandle;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.sensor.model.DiscoverError;
import com.qualario.jetblackpro.utils.sensor.model.HardwareState;
import com.qualario.jetblackpro.utils.sensor.model.ProtocolType;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.squareup.otto.Subscribe;
import com.ralrevio.connector.HardwareConnectorTypes;

import java.util.List;

/**
 * Acts as the ControlBleListener for its own BluetoothPermissionHandle, so the handle asks this
 * fragment to request permissions or start the enable activity, and reports the outcome back here.
 */
public class SensorTypeConnectionFragment extends HardwareConnectorFragment implements BluetoothPermissionHandle.ControlBleListener {

    /**
     * Created in onCreate rather than onCreateView, so one adapter per fragment instance is reused
     * if the view is rebuilt.
     */
    private SensorTypeConnectionAdapter sensorTypeAdapter;
    private ExpandableListView sensorTypeListView;
    private TextView mHardwareAvailableTextView;
    private BluetoothPermissionHandle bluetoothHandle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is passed here, not the activity, so these helpers do not depend
        // on the current activity instance.
        sensorTypeAdapter = new SensorTypeConnectionAdapter(AppApplication.get());
        bluetoothHandle = new BluetoothPermissionHandle(AppApplication.get(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sensor_type_connection, container, false);

        mHardwareAvailableTextView = (TextView) root.findViewById(R.id.hardware_available_txt);
        NewtonCradleLoading newtonCradleLoading = (NewtonCradleLoading) root.findViewById(R.id.loading_view);
        newtonCradleLoading.start();

        sensorTypeListView = (ExpandableListView) root.findViewById(R.id.list_sensor_type_connection);
        sensorTypeListView.setAdapter(sensorTypeAdapter);
        // Returning true marks the child click as handled; the sensor is taken from the adapter by
        // group and child position.
        sensorTypeListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                SensorModel sensorModel = sensorTypeAdapter.getChild(groupPosition, childPosition);
                connectOrDisconnect(sensorModel);
                return true;
            }
        });
        root.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true lets nextScreen warn about a smart trainer that is still
                // connecting.
                nextScreen(true);
            }
        });
        return root;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.sensor_connection);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is the platform action bar, which can be null, so it is checked before the Up arrow
        // is turned off.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mnu_search_for_device, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search_for_device) {
            navigateToSensorSetting();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Discovery is stopped whenever the fragment is no longer visible.
        disableDiscovery();
    }

    @Override
    protected void onHardwareConnectorServiceConnected(HardwareConnectorService service) {
        // Hardware states can only be read once the service is bound, so the availability text and
        // the BLE checks wait for this callback.
        updateHardwareAvailable();

        // support ble devices
        bluetoothHandle.checkAllFine(getActivity());
    }

    @Override
    public void requestBlePermissions(String[] permissions, int requestCode) {
        // Requesting through the fragment sends the result to this fragment's
        // onRequestPermissionsResult, which passes it on to the handle.
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void requestBleEnable(Intent enableBtIntent, int requestCode) {
        // Started from the fragment so the result comes back to this fragment's onActivityResult
        // and then to the handle.
        startActivityForResult(enableBtIntent, requestCode);
    }

    @Override
    public void onFine() {
        enableDiscovery();
    }

    @Override
    public void onError(BluetoothPermissionHandle.ERROR error) {
        switch (error) {
            case BLE_ENABLE_DENIED:
                ToastUtil.show(R.string.bluetooth_not_enable);
                break;
            case BLE_NOT_SUPPORTED:
                ToastUtil.show(R.string.bluetooth_not_support);
                break;
            case PERMISSION_DENIED:
                ToastUtil.show(R.string.no_permission_to_scan_ble_sensors);
                break;
        }
        // Discovery is started after the toast in every case, so a BLE failure does not block
        // discovery altogether.
        enableDiscovery();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        bluetoothHandle.onRequestPermissionsResult(getActivity(), requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bluetoothHandle.onRequestBleResult(requestCode, resultCode);
    }

    @Override
    @Subscribe
    public void onNotificationAvailable(NotificationEvent event) {
        super.onNotificationAvailable(event);
    }

    @Override
    protected void onDeviceDiscovered() {
        super.onDeviceDiscovered();
        // Every discovery event reloads the whole sensor list from getSensors into the adapter.
        updateSensorsToAdapter();
    }

    @Override
    protected void onDiscoverError(DiscoverError error) {
        // Only a missing dependency is handled; other discovery errors are ignored here.
        if (error == DiscoverError.DEPENDENCY_NOT_INSTALLED) {
            showMissingANTPluginDialog();
        }
    }

    @Override
    protected void onDiscoveredDeviceLost() {
        super.onDiscoveredDeviceLost();
        updateSensorsToAdapter();
    }

    @Override
    protected void onDiscoveredDeviceStateChanged() {
        super.onDiscoveredDeviceStateChanged();
        updateSensorsToAdapter();
    }

    @Override
    protected void onConnectorStateChanged() {
        super.onConnectorStateChanged();
        // A connector state change can alter both the sensor list and ANT or BLE availability, so
        // both are refreshed.
        updateSensorsToAdapter();
        updateHardwareAvailable();
    }

    @Override
    protected void onSensorConnectionStateChanged()
    {
        super.onSensorConnectionStateChanged();
        updateSensorsToAdapter();
    }

    @Override
    protected void onSensorConnectionDataChanged()
    {
        super.onSensorConnectionDataChanged();
        updateSensorsToAdapter();
    }

    @Override
    protected void onNewCapabilityDetected()
    {
        super.onNewCapabilityDetected();
        updateSensorsToAdapter();
    }

    private void connectOrDisconnect(SensorModel sensorModel) {
        // Taps on a sensor that is still connecting are ignored, so no second attempt is started.
        if (sensorModel.isConnecting()) return;

        if (sensorModel.isConnected())
            disconnectSensor(sensorModel);
        else
        {
            connectSensor(sensorModel);
        }
    }

    private void updateHardwareAvailable() {
        // Only HardwareState.ENABLE counts as available; any other state counts as unavailable.
        HardwareState envState = getHardwareConnectorState(ProtocolType.ANT);
        HardwareState bleState = getHardwareConnectorState(ProtocolType.BLE);
        boolean isAntAvailable = envState == HardwareState.ENABLE;
        boolean isBleAvailable = bleState == HardwareState.ENABLE;

        // Each of the three cases with a missing protocol names what is missing; when both are
        // available the text is hidden.
        if (!isAntAvailable && !isBleAvailable) {
            mHardwareAvailableTextView.setText(R.string.sensor_connection_ant_ble_not_available);
        } else if (!isAntAvailable && isBleAvailable) {
            mHardwareAvailableTextView.setText(R.string.sensor_connection_ant_not_available);
        } else if (isAntAvailable && !isBleAvailable) {
            mHardwareAvailableTextView.setText(R.string.sensor_connection_ble_not_available);
        } else {
            mHardwareAvailableTextView.setVisibility(View.GONE);
        }
    }

    private void updateSensorsToAdapter() {
        List<SensorModel> discoveredSensors = getSensors();
        // The adapter's sensors are replaced each time. Groups that contain a connected sensor are
        // then expanded, and no group is collapsed here.
        sensorTypeAdapter.updateSensors(discoveredSensors);

        List<Integer> groupsAutoExpanded = sensorTypeAdapter.getGroupHasConnectedSensors();
        for (int groupPosition: groupsAutoExpanded) {
            sensorTypeListView.expandGroup(groupPosition);
        }
    }

    private void showMissingANTPluginDialog()
    {
        FragmentActivity activity = getActivity();
        // The callback can arrive after the fragment is detached, and then there is no activity to
        // show the dialog in.
        if (activity == null)
            return;
        AntInstallServiceDialogFragment frag = AntInstallServiceDialogFragment.newInstance(AntPluginPcc.getMissingDependencyPackageName());
        frag.show(activity.getSupportFragmentManager(), "missing_ant_plugin");
    }

    @Override
    protected void connectSensor(SensorModel sensorModel) {
        // The conflict check runs before saving, so a sensor that is refused is never saved.
        if (hasConflictWithConnectedSensor(sensorModel)) {
            showConflictSensors();
            return;
        }

        // Unsaved sensors are saved first, and the saved clone, the model the service counts as
        // connected, is then connected through the base class.
        if (!sensorModel.isSaved()) {
            SensorModel saved = mSensorService.saveSensor(sensorModel);
            // If saving returns null, the unsaved model is connected as it is.
            if (saved != null) sensorModel = saved;
        }
        super.connectSensor(sensorModel);
    }

    /**
     * Returns true only when a fitness-equipment sensor and a speed or speed-cadence sensor would
     * be connected together. For example, with a speed sensor connected, tapping fitness equipment
     * returns true, while tapping a second speed sensor returns false. A speed sensor and a
     * speed-cadence sensor never conflict with each other.
     */
    private boolean hasConflictWithConnectedSensor(SensorModel model) {
        List<SensorModel> connectedSensors = getConnectedSensors();

        boolean hasFEConnected = false; // is fitness-equipment connected or not
        boolean hasSpeedConnected = false; // is speed sensor connected or not
        boolean hasSpeedCadenceConnected = false; // is speed and cadence sensor connected or not

        // Each flag becomes true if any connected sensor has that type, and stays true for the
        // rest of the loop.
        for (SensorModel sensor : connectedSensors) {
            if (hasFEConnected || sensor.getSensorType() == HardwareConnectorTypes.SensorType.FITNESS_EQUIP) {
                hasFEConnected = true;
            }
            if (hasSpeedConnected || sensor.getSensorType() == HardwareConnectorTypes.SensorType.BIKE_SPEED) {
                hasSpeedConnected = true;
            }
            if (hasSpeedCadenceConnected || sensor.getSensorType() == HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE) {
                hasSpeedCadenceConnected = true;
            }
        }

        boolean isFitnessEquipModel = model.getSensorType() == HardwareConnectorTypes.SensorType.FITNESS_EQUIP;
        boolean isSpeedModel = model.getSensorType() == HardwareConnectorTypes.SensorType.BIKE_SPEED;
        boolean isSpeedCadenceModel = model.getSensorType() == HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;

        // a connected FE conflicts with speed or speed-cadence sensors
        if (hasFEConnected && (isSpeedModel || isSpeedCadenceModel)) {
            return true;
        }

        // a connected speed sensor conflicts with an FE
        if (hasSpeedConnected && isFitnessEquipModel) {
            return true;
        }

        // a connected speed-cadence sensor conflicts with an FE
        if (hasSpeedCadenceConnected && isFitnessEquipModel) {
            return true;
        }

        return false;
    }

    private void showConflictSensors() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sensor_connection_conflict_dialog_title)
                .setMessage(R.string.sensor_connection_conflict_dialog_message)
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // The only button dismisses the dialog, so nothing is connected.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void navigateToSensorSetting() {
        // The target screen name is stored on the application object before the settings tab of
        // HomeTabActivity is opened.
        AppApplication.get().setGoToScreen(SensorFragment.class.getSimpleName());
        Intent intentRequest = new Intent(getActivity(), HomeTabActivity.class);
        intentRequest.putExtra("CURRENT_TAB", "SETTINGS");
        // NEW_TASK together with CLEAR_TASK starts a fresh task, so the current activity does not
        // stay on the back stack.
        intentRequest.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intentRequest);
    }

    /**
     * A connected fitness sensor goes to trainer setup. Otherwise, when shouldPrompt is true and a
     * fitness sensor is still connecting, a dialog is shown and nothing else happens. In every
     * remaining case the home screen opens.
     */
    private void nextScreen(boolean shouldPrompt) {
        SensorModel sensorModel = getConnectedSmartTrainer();
        if (sensorModel != null) {
            selfReplaceFragment(new SmartTrainerSetupFragment(), true);
        } else {
            if (shouldPrompt) {
                SensorModel trainer = getConnectingSmartTrainer();
                if (trainer != null) {
                    showPromptConnectingToSmartTrainer(trainer);
                    return;
                }
            }
            goToSessionSelection();
        }
    }

    private SensorModel getConnectedSmartTrainer() {
        // Saved sensors are checked in list order, and the first connected fitness sensor is
        // returned; null means none is connected.
        for (SensorModel sensorModel : getSavedSensors()) {
            if (sensorModel.isFitnessSensor() && sensorModel.isConnected()) {
                return sensorModel;
            }
        }

        return null;
    }

    private SensorModel getConnectingSmartTrainer() {
        // Works like getConnectedSmartTrainer, but matches a fitness sensor that is still
        // connecting.
        for (SensorModel sensorModel : getSavedSensors()) {
            if (sensorModel.isFitnessSensor() && sensorModel.isConnecting()) {
                return sensorModel;
            }
        }

        return null;
    }

    private void goToSessionSelection() {
        Intent intentRequest = new Intent(getActivity(), HomeTabActivity.class);
        // Clearing the task means this screen cannot be reached with the Back button afterwards.
        intentRequest.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intentRequest);
    }

    private void showPromptConnectingToSmartTrainer(SensorModel trainer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.smart_trainer)
                .setMessage(getString(R.string.sensor_connection_prompt_connecting_fe_msg, trainer.getName()))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK only closes the dialog, so the user stays here and can wait for the
                        // trainer to connect.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.sensor_connection_prompt_connecting_fe_negative, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls nextScreen again without the prompt: if the trainer has connected
                        // by then, setup opens; otherwise the home screen opens.
                        nextScreen(false);
                    }
                });
        builder.create().show();
    }
}
