/*
 * Shows a dialog that cannot be cancelled by back press or outside touch, listing Wahoo sensors
 * found by the hardware connector service, and hands the tapped one to the host activity through
 * OnSmartTrainerSelected. Discovery starts once the inherited service connection is ready and
 * stops in onStop. Every discovery and connection callback rebuilds the list from getSensors and
 * keeps only WahooSensorModel entries, so the list mirrors the latest snapshot. The host activity
 * must implement OnSmartTrainerSelected, which is checked in onActivityCreated.
 */
package com.qualario.jetblackpro.utils.sensor.dfu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.HardwareConnectorDialogFragment;
import com.qualario.jetblackpro.adapters.SensorFirmwareCheckingAdapter;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.sensor.model.DiscoverError;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SensorFirmwareCheckingDialogFragment extends HardwareConnectorDialogFragment {

    /**
     * Created in onCreate, before onCreateDialog binds it to the list; updateListSensors skips it
     * while it is null.
     */
    private SensorFirmwareCheckingAdapter mSensorAdapter;

    /**
     * Cast from the host activity in onActivityCreated; chooseSensor relies on it being set by
     * then.
     */
    private OnSmartTrainerSelected onSmartTrainerSelected;

    public static SensorFirmwareCheckingDialogFragment newInstance() {
        return new SensorFirmwareCheckingDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context, so the adapter does not hold the host activity as its
        // context.
        mSensorAdapter = new SensorFirmwareCheckingAdapter(AppApplication.get());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_fragment_sensor_firmware_checking, null);

        ListView mListView = (ListView) content.findViewById(R.id.lv_list_device);
        mListView.setAdapter(mSensorAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds only WahooSensorModel items, because updateListSensors filters
                // everything else out.
                WahooSensorModel sensorModel = mSensorAdapter.getItem(position);
                chooseSensor(sensorModel);
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                              .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialog, int which) {
                                                      dismiss();
                                                  }
                                              })
                                              .setView(content);

        final AlertDialog dialog = builder.create();
        // With back press and outside touch disabled, the dialog closes through the cancel button
        // or a row tap.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // Requested before the dialog is shown, which requestFeature requires.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final FragmentActivity fragmentActivity = getActivity();
        try {
            // A host that does not implement the interface fails at once, with a message that
            // names the missing interface.
            onSmartTrainerSelected = (OnSmartTrainerSelected) fragmentActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragmentActivity.toString() + " must implement OnSmartTrainerSelected");
        }
    }

    @Override
    protected void onHardwareConnectorServiceConnected(HardwareConnectorService service) {
        // Discovery needs the connector service, so it is enabled here rather than in onCreate.
        enableDiscovery();
    }

    @Override
    public void onStop() {
        super.onStop();
        // This class does not restart discovery in onStart; only
        // onHardwareConnectorServiceConnected enables it.
        disableDiscovery();
    }

    @Override
    protected void onDeviceDiscovered() {
        super.onDeviceDiscovered();
        updateListSensors();
    }

    @Override
    protected void onDiscoverError(DiscoverError error) {
        // Errors are only logged, and the list keeps its last contents.
        if (error != null) {
            Timber.e("Discover error %s", error.toString());
        }
    }

    @Override
    protected void onDiscoveredDeviceLost() {
        super.onDiscoveredDeviceLost();
        updateListSensors();
    }

    @Override
    protected void onNewCapabilityDetected() {
        super.onNewCapabilityDetected();
        updateListSensors();
    }

    @Override
    protected void onSensorConnectionStateChanged() {
        super.onSensorConnectionStateChanged();
        updateListSensors();
    }

    @Override
    protected void onSensorConnectionDataChanged() {
        super.onSensorConnectionDataChanged();
        updateListSensors();
    }

    @Override
    protected void onDiscoveredDeviceStateChanged() {
        super.onDiscoveredDeviceStateChanged();
        updateListSensors();
    }

    @Subscribe
    @Override
    public void onNotificationAvailable(NotificationEvent notificationEvent) {
        super.onNotificationAvailable(notificationEvent);
    }

    private void updateListSensors() {
        List<SensorModel> sensorModelList = getSensors();
        List<WahooSensorModel> wahooSensorModelList = new ArrayList<>();

        for (SensorModel sensorModel : sensorModelList) {
            if (sensorModel instanceof WahooSensorModel) {
                wahooSensorModelList.add((WahooSensorModel) sensorModel);
            }
        }

        if (mSensorAdapter != null) {
            // Clearing and then adding replaces the whole list, so lost devices disappear, and an
            // empty sensor list empties it.
            mSensorAdapter.clear();
            mSensorAdapter.addAll(wahooSensorModelList);
        }
    }

    private void chooseSensor(WahooSensorModel sensorModel) {
        // A null item reports nothing, but the dialog is still dismissed.
        if (sensorModel != null) {
            onSmartTrainerSelected.onSelected(sensorModel);
        }
        dismiss();
    }

    /**
     * Implemented by the host activity to receive the chosen sensor.
     */
    public interface OnSmartTrainerSelected {
        void onSelected(WahooSensorModel sensorModel);
    }

}
