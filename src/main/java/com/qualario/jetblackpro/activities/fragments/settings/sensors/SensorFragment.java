/*
 * Connects to the hardware connector service through HardwareConnectorFragment and keeps two
 * adapters in step with it. Every callback from the base class, whether for discovery, a lost
 * device, the saved list, connection state or data, ends in updateLists, which rebuilds both lists
 * from getSavedSensors and getDiscoveredSensors. Discovery starts when the service is bound and
 * stops in onStop, so it runs only while the screen is visible after binding. The adapters are
 * created in onCreate, so they outlive a rebuilt view and are simply attached to the new lists.
 */
package com.qualario.jetblackpro.activities.fragments.settings.sensors;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.HardwareConnectorFragment;
import com.qualario.jetblackpro.adapters.SensorAdapter;
import com.qualario.jetblackpro.adapters.SensorSelectedAdapter;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Sensor settings: the saved sensors with their state and readings, and the sensors found nearby
 * that are not saved yet. Tapping a found sensor saves and connects it, tapping a saved one toggles
 * its connection, and a long press on a saved one offers to forget it.
 */
public class SensorFragment extends HardwareConnectorFragment {

    /**
     * Holds the saved sensors. The found adapter below holds only discovered sensors that are not
     * yet saved, so a sensor never shows in both lists.
     */
    private SensorSelectedAdapter savedAdapter;
    private SensorAdapter foundAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedAdapter = new SensorSelectedAdapter(AppApplication.get());
        foundAdapter = new SensorAdapter(AppApplication.get());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sensor, container, false);
        ListView savedList = (ListView) root.findViewById(R.id.saved_sensor_list);
        savedList.setAdapter(savedAdapter);
        savedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SensorModel sensor = savedAdapter.getItem(position);
                // A tap during a connection attempt is ignored, so the attempt cannot be
                // interrupted or started twice.
                if (sensor.isConnecting()) return;
                if (sensor.isConnected()) {
                    disconnectSensor(sensor);
                } else {
                    connectSensor(sensor);
                }
            }
        });
        savedList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmForget(savedAdapter.getItem(position));
                // Returning true consumes the long press, so the ordinary click does not also fire
                // and toggle the connection.
                return true;
            }
        });
        ListView foundList = (ListView) root.findViewById(R.id.found_sensor_list);
        foundList.setAdapter(foundAdapter);
        foundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The saved clone is the model the service reports as connected, so it is the one
                // connected.
                SensorModel saved = mSensorService.saveSensor(foundAdapter.getItem(position));
                // A null result means the service did not save the sensor, and then nothing is
                // connected.
                if (saved != null) {
                    connectSensor(saved);
                }
            }
        });
        return root;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.sensors);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pairs with enableDiscovery in the service callback, so scanning stops once the
        // screen is no longer visible.
        disableDiscovery();
    }

    @Override
    @Subscribe
    public void onNotificationAvailable(NotificationEvent event) {
        super.onNotificationAvailable(event);
    }

    @Override
    protected void onHardwareConnectorServiceConnected(HardwareConnectorService sensorService) {
        enableDiscovery();
        updateLists();
    }

    @Override
    protected void onDeviceDiscovered() {
        updateLists();
    }

    @Override
    protected void onDiscoveredDeviceLost() {
        updateLists();
    }

    @Override
    protected void onSavedSensorsChanged() {
        updateLists();
    }

    @Override
    protected void onSensorConnectionStateChanged() {
        updateLists();
    }

    @Override
    protected void onSensorConnectionDataChanged() {
        updateLists();
    }

    /**
     * Both adapters are cleared and refilled on every event, including each data reading, so row
     * order follows the service's lists. Example: with A saved and both A and B discovered, A
     * shows in the saved list and only B shows in the found list.
     */
    private void updateLists() {
        savedAdapter.clear();
        savedAdapter.addAll(getSavedSensors());
        List<SensorModel> found = new ArrayList<>();
        for (SensorModel sensor : getDiscoveredSensors()) {
            if (!sensor.isSaved()) {
                found.add(sensor);
            }
        }
        foundAdapter.clear();
        foundAdapter.addAll(found);
    }

    /**
     * The sensor is forgotten only after the user confirms; cancel closes the dialog and changes
     * nothing.
     */
    private void confirmForget(final SensorModel sensor) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sensors_forget_title)
                .setMessage(getString(R.string.sensors_forget_message, sensor.getName()))
                .setPositiveButton(R.string.sensors_forget, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        forgetSensor(sensor);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
