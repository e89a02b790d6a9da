/*
 * Lists heart rate monitors seen by a connected smart trainer and connects one through the
 * trainer. When the sensor service connects or sensor data changes, a single HRM scan is sent;
 * after that, changes refresh the list from the trainer's model. Tapping an unconnected monitor
 * sets its address on the trainer, then connects, and on success tells the host activity and
 * dismisses. Tapping a connected monitor or pressing OK stops the scan; failures to set the
 * address or connect show a toast on the UI thread.
 */
package com.qualario.jetblackpro.activities.fragments.sensor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.HardwareConnectorDialogFragment;
import com.qualario.jetblackpro.adapters.HeartRateMonitorAdapter;
import com.qualario.jetblackpro.listeners.ConnectToHRMListener;
import com.qualario.jetblackpro.listeners.ScanHRMListener;
import com.qualario.jetblackpro.listeners.SetHRMAddressListener;
import com.qualario.jetblackpro.listeners.StopScanHRMListener;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.model.HeartRateInSmartTrainer;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.squareup.otto.Subscribe;

import java.util.List;

public class HeartRateMonitorFragment extends HardwareConnectorDialogFragment {

    private static final String LOG_TAG = HeartRateMonitorFragment.class.getSimpleName();
    /**
     * Created in onCreate so it exists before onCreateDialog binds it and before sensor events
     * refresh it.
     */
    private HeartRateMonitorAdapter hrmAdapter;
    /**
     * Set true only when the scan command is sent; it makes the scan happen once per instance and
     * switches onSensorConnectionDataChanged from scanning to refreshing the list.
     */
    private boolean isScannedHrm = false;
    /**
     * Host activity when it implements the interface, else null, in which case a successful
     * connection only dismisses the dialog.
     */
    private OnHRMSetAddressListener setAddressListener;

    public HeartRateMonitorFragment() {
    }

    public static HeartRateMonitorFragment newInstance() {
        return new HeartRateMonitorFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hrmAdapter = new HeartRateMonitorAdapter(AppApplication.get());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_fragment_heart_rate_monitor, null);

        ListView listHrm = (ListView)dialogView.findViewById(R.id.lv_list_hrm);

        listHrm.setAdapter(hrmAdapter);
        listHrm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {
                final HeartRateInSmartTrainer hrm = hrmAdapter.getItem(position);
                // An unconnected monitor starts the set-address-then-connect chain; a connected
                // one just ends the scan and closes the dialog.
                if (!hrm.isConnected) {
                    setHrmAddressThenConnect(hrm);
                } else {
                    stopScanHrm();
                    final Dialog dialog = getDialog();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // AlertDialog closes itself after a button click; this only stops the
                        // scan.
                        stopScanHrm();
                    }
                })
                .setView(dialogView)
                .create();

        // Back press and outside touches are disabled, so the dialog closes only through OK or the
        // item handlers.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Checked here, once the activity exists; a host that does not implement the interface
        // gets no address callback.
        if (getActivity() instanceof OnHRMSetAddressListener) {
            setAddressListener = (OnHRMSetAddressListener) getActivity();
        }
    }

    @Override
    @Subscribe
    public void onNotificationAvailable(NotificationEvent event) {
        super.onNotificationAvailable(event);
    }

    @Override
    protected void onSensorConnectionDataChanged() {
        super.onSensorConnectionDataChanged();
        // The first change tries the scan; once a scan is sent, later changes reload the monitor
        // list.
        if (!isScannedHrm) {
            scanHrm();
        } else {
            updateListHrm();
        }
    }

    @Override
    protected void onHardwareConnectorServiceConnected(final HardwareConnectorService service) {
        // Both this and data changes call scanHrm; its isScannedHrm check stops a second scan.
        scanHrm();
    }

    private void setHrmAddressThenConnect(final HeartRateInSmartTrainer hrm) {
        if (mSensorService == null) {
            return;
        }
        // Marked before sending; cleared on any failure here or in connectHrm, and on connect
        // success.
        hrm.isConnecting = true;
        mSensorService.getFeControl().setHRMAddress(hrm.address, new SetHRMAddressListener() {

            @Override
            public void onSuccess(byte[] address) {
                Log.d(LOG_TAG, "Set HRM address success");
                // Connecting happens only after the trainer accepts the address, since
                // connectToHRM takes no address of its own.
                connectHrm(hrm);
            }
            @Override
            public void onError(FEControl.ERROR_SEND type, SensorModel sensorModel) {
                hrm.isConnecting = false;
                Log.e(LOG_TAG, "Error when send command getHRMAddress to Smart Trainer: " + type);
                // Toasts go through runOnUIThread, which drops them when the fragment has no
                // activity.
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(R.string.cannot_connect_to_hr);
                    }
                });
            }
            @Override
            public void onErrorDeviceNotFound() {
                hrm.isConnecting = false;
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(R.string.no_smart_trainer_error);
                    }
                });
            }
        });
    }

    /**
     * Only a WahooSensorModel exposes a monitor list; for any other model the list is left
     * unchanged.
     */
    private void updateListHrm() {
        SensorModel model = getConnectedFitnessSensor();
        if (!(model instanceof WahooSensorModel)) {
            return;
        }
        if (hrmAdapter == null) {
            return ;
        }
        WahooSensorModel wahooSensor = (WahooSensorModel) model;
        List<HeartRateInSmartTrainer> datas = wahooSensor.getHRMs();
        if (datas.size() == 0) {
            Log.d(LOG_TAG, "No HRM found");
        }
        // Replaces the whole list, so monitors no longer reported disappear; an empty result
        // clears it.
        hrmAdapter.clear();
        hrmAdapter.addAll(datas);
        hrmAdapter.notifyDataSetChanged();
    }

    /**
     * The guards come before the flag is set, so a call made before the sensor or service is ready
     * leaves isScannedHrm false and a later event retries.
     */
    private void scanHrm() {
        if (isScannedHrm) {
            return;
        }
        if (getConnectedFitnessSensor() == null) {
            return;
        }
        if (mSensorService == null) {
            return;
        }
        isScannedHrm = true;
        mSensorService.getFeControl().scanHRM(new ScanHRMListener() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "Scan HRM success");
            }
            @Override
            public void onError(FEControl.ERROR_SEND type, SensorModel sensorModel) {
                // Send errors are only logged, and the flag stays true, so no new scan is
                // attempted.
                Log.e(LOG_TAG, "Error send command scanHrm to Smart Trainer: " + type);
            }
            @Override
            public void onErrorDeviceNotFound() {
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(R.string.no_smart_trainer_error);
                    }
                });
            }
        });
    }

    /**
     * Called only after the trainer has accepted the monitor's address.
     */
    private void connectHrm(final HeartRateInSmartTrainer hrm) {
        if (getConnectedFitnessSensor() == null) {
            return;
        }
        if (mSensorService == null) {
            return;
        }
        mSensorService.getFeControl().connectToHRM(new ConnectToHRMListener() {
            @Override
            public void onSuccess() {
                hrm.isConnecting = false;
                Log.d(LOG_TAG, "Connect HRM success");
                final Dialog dialog = getDialog();
                if (dialog != null) {
                    // The host is told only while the dialog still exists, and before it is
                    // dismissed.
                    if (setAddressListener != null) {
                        setAddressListener.onHRMAddressSet(hrm.address);
                    }
                    dialog.dismiss();
                }
            }
            @Override
            public void onError(FEControl.ERROR_SEND type, SensorModel sensorModel) {
                hrm.isConnecting = false;
                Log.e(LOG_TAG, "Error when send command getHRMAddress to Smart Trainer: " + type);
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(R.string.cannot_connect_to_hr);
                    }
                });
            }
            @Override
            public void onErrorDeviceNotFound() {
                hrm.isConnecting = false;
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(R.string.no_smart_trainer_error);
                    }
                });
            }
        });
    }

    /**
     * Posts to the main thread of the attached activity; when detached the runnable is dropped.
     */
    private void runOnUIThread(Runnable run) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(run);
        }
    }

    /**
     * Sends stop-scan when a fitness sensor and the service are present; results are only logged
     * and isScannedHrm is not reset.
     */
    private void stopScanHrm() {
        if (getConnectedFitnessSensor() == null) {
            return;
        }
        if (mSensorService == null) {
            return;
        }
        mSensorService.getFeControl().stopScanHRM(new StopScanHRMListener() {
            @Override
            public void onSuccess() {
                Log.d(LOG_TAG, "Stop scan HRM success");
            }
            @Override
            public void onError(FEControl.ERROR_SEND type, SensorModel sensorModel) {
                Log.e(LOG_TAG, "Error send command stopHRM to Smart Trainer: " + type);
            }
            @Override
            public void onErrorDeviceNotFound() {
                Log.e(LOG_TAG, "No Smart Trainer connected");
            }
        });
    }

    /**
     * Implemented by the host activity to learn the address bytes of a monitor that just
     * connected.
     */
    public interface OnHRMSetAddressListener {
        void onHRMAddressSet(byte[] newHRMAddress);
    }
}
