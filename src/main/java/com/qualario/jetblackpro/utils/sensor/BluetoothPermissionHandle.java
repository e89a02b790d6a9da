/*
 * Walks an app through every precondition for BLE scanning in a fixed order: BLE hardware support,
 * fine location permission, background location permission, then Bluetooth switched on. The class
 * never calls the system itself. It hands permission arrays and the enable intent to a
 * ControlBleListener, and the host must pass the system's answers back into
 * onRequestPermissionsResult and onRequestBleResult, which resume the chain at the next step.
 * Rationale and denial dialogs are shown as fragments on the given FragmentActivity, and each is
 * guarded by its tag. Success ends in onFine, and errors end in onError.
 */
package com.qualario.jetblackpro.utils.sensor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.BusProvider;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.dialogs.AlertDialogFragment;
import com.qualario.jetblackpro.listeners.AlertListener;
import com.qualario.jetblackpro.models.NotificationEvent;

import java.util.ArrayList;
import java.util.List;

public class BluetoothPermissionHandle {

    /**
     * The host performs the real system requests through these callbacks and must return the given
     * request code to the matching result method so the chain can continue.
     */
    public interface ControlBleListener {
        void requestBlePermissions(String[] permissions, int requestCode);

        void requestBleEnable(Intent enableBtIntent, int requestEnableBt);

        void onFine();

        void onError(final ERROR err);
    }

    public enum ERROR {
        BLE_NOT_SUPPORTED,
        PERMISSION_DENIED,
        BLE_ENABLE_DENIED
    }

    /**
     * The three codes are distinct, so a single host result callback can route each answer to the
     * correct branch.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_FINE_LOCATION_PERMISSION = 2;
    public static final int REQUEST_BACKGROUND_LOCATION_PERMISSION = 3;

    /**
     * Set once by the constructor, and every step of the chain reports through it.
     */
    private ControlBleListener controlBleListener;

    private Context ctx;

    public BluetoothPermissionHandle(Context ctx, ControlBleListener controlBleListener) {
        this.controlBleListener = controlBleListener;
        this.ctx = ctx;
    }

    /**
     * Uses a listener whose callbacks all do nothing, so request steps and outcomes are dropped
     * and only the query methods have an effect.
     */
    public BluetoothPermissionHandle(Context ctx) {
        this(ctx, new ControlBleListener() {
            @Override
            public void requestBlePermissions(String[] permissions, int requestCode) {

            }

            @Override
            public void requestBleEnable(Intent enableBtIntent, int requestEnableBt) {

            }

            @Override
            public void onFine() {

            }

            @Override
            public void onError(ERROR err) {

            }
        });
    }

    /**
     * Only the first failing check acts. For example, with fine location granted but background
     * missing on API 29+, only the background request or its rationale dialog happens, and onFine
     * must wait for the result callback.
     */
    public void checkAllFine(FragmentActivity activity) {
        if (!isBluetoothSupported()) {
            controlBleListener.onError(ERROR.BLE_NOT_SUPPORTED);
        } else if (!hasFineLocationPermission()) {
            requestFineLocationPermission(activity, true);
        } else if (!hasBackgroundLocationPermission()) {
            requestBackgroundLocationPermission(activity, true);
        } else if (isBluetoothEnabled()) {
            // isBluetoothEnabled returns true when the adapter is off, so this branch asks the
            // user to turn Bluetooth on.
            requestEnableBle();
        } else {
            controlBleListener.onFine();
        }
    }

    /**
     * Only the first grant result decides. An empty array, as after a cancelled request, counts as
     * denied, and on API 29 the bundled background permission at index 1 is ignored here.
     */
    public void onRequestPermissionsResult(final FragmentActivity activity, int requestCode, int[] grantResults) {
        boolean isGranted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (requestCode == REQUEST_FINE_LOCATION_PERMISSION) {
            if (isGranted) {
                // Resumes the chain at the step after fine location, in the same order as
                // checkAllFine.
                if (!hasBackgroundLocationPermission()) {
                    requestBackgroundLocationPermission(activity, true);
                } else if (isBluetoothEnabled()) {
                    requestEnableBle();
                } else {
                    // The bus event is posted only on these permission-result paths, not by
                    // checkAllFine or onRequestBleResult.
                    BusProvider.getInstance().post(new NotificationEvent("onConnectorStateChanged"));
                    controlBleListener.onFine();
                }
            } else {
                // Denial shows a dialog that leads to the app settings screen instead of asking
                // again.
                openPermissionDenied(activity, REQUEST_FINE_LOCATION_PERMISSION);
            }
        }


        // The request codes are distinct, so at most one of the two blocks runs for a given call.
        if (requestCode == REQUEST_BACKGROUND_LOCATION_PERMISSION) {
            if (isGranted) {
                if (isBluetoothEnabled()) {
                    requestEnableBle();
                } else {
                    BusProvider.getInstance().post(new NotificationEvent("onConnectorStateChanged"));
                    controlBleListener.onFine();
                }
            } else {
                openPermissionDenied(activity, REQUEST_BACKGROUND_LOCATION_PERMISSION);
            }
        }
    }

    /**
     * Returns true only for REQUEST_ENABLE_BT, which tells the host the result was handled. Any
     * other result code, including a cancel, reports BLE_ENABLE_DENIED.
     */
    public boolean onRequestBleResult(int requestCode, int resultCode) {
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode != Activity.RESULT_OK) {
                controlBleListener.onError(ERROR.BLE_ENABLE_DENIED);
            } else {
                controlBleListener.onFine();
            }

            return true;
        }

        return false;
    }

    /**
     * Tests for the Bluetooth Low Energy feature specifically, not classic Bluetooth.
     */
    public boolean isBluetoothSupported() {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    // Returns true when Bluetooth still has to be enabled (no manager, no adapter, or adapter off).
    public boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return true;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter == null || !bluetoothAdapter.isEnabled();
    }

    /**
     * Both helpers report granted below their API levels, so on an API 22 device this returns true
     * without any runtime check.
     */
    public boolean isPermissionToScanBLEGranted() {
        return hasFineLocationPermission() && hasBackgroundLocationPermission();
    }

    private boolean hasFineLocationPermission() {
        // Runtime permissions start at API 23 (M), so on older versions the install-time grant
        // counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasBackgroundLocationPermission() {
        // Background location is a separate permission only from API 29 (Q), and below that it
        // counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * showRationale is false when called back from the disclosure dialog, which stops the dialog
     * from reopening in a loop. With a null activity or below API 23 nothing happens and the
     * listener is not called.
     */
    private void requestFineLocationPermission(final FragmentActivity activity, boolean showRationale) {
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();

            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);

            // On API 29 only, background location is requested together with fine location. The
            // result handler still checks it separately afterwards.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }

            // The rationale dialog appears only when Android reports a previous denial and the
            // caller allows it. Otherwise the permissions go straight to the listener.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    && showRationale) {
                openProminentDisclosure(activity, REQUEST_FINE_LOCATION_PERMISSION);
            } else {
                controlBleListener.requestBlePermissions(permissionList.toArray(new String[0]), REQUEST_FINE_LOCATION_PERMISSION);
            }
        }
    }

    private void requestBackgroundLocationPermission(final FragmentActivity activity, boolean showRationale) {
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    && showRationale) {
                openProminentDisclosure(activity, REQUEST_BACKGROUND_LOCATION_PERMISSION);
            } else {
                controlBleListener.requestBlePermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_BACKGROUND_LOCATION_PERMISSION);
            }
        }
    }

    private void openProminentDisclosure(final FragmentActivity activity, final int requestPermission) {
        // The tag check keeps a second disclosure dialog from stacking when the chain runs again
        // while one is still showing.
        if (activity.getSupportFragmentManager().findFragmentByTag("prominent-disclosure-dialog") != null) {
            return;
        }

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                AppApplication.get().getString(R.string.location_relational_title),
                AppApplication.get().getString(R.string.location_relational_description),
                AppApplication.get().getString(R.string.location_relational_positive_btn),
                AppApplication.get().getString(R.string.location_relational_negative_btn),
                "prominent-disclosure-dialog"
        );

        dialog.setListener(new AlertListener() {
            @Override
            public void onPositiveClick(Dialog dialog, String tag) {
                // Re-enters with showRationale false so the request reaches the listener directly.
                if (requestPermission == REQUEST_FINE_LOCATION_PERMISSION) {
                    requestFineLocationPermission(activity, false);
                } else {
                    requestBackgroundLocationPermission(activity, false);
                }
            }

            @Override
            public void onNegativeClick(Dialog dialog, String tag) {
            }
        });

        dialog.show(activity.getSupportFragmentManager(), "prominent-disclosure-dialog");
    }

    private void openPermissionDenied(final FragmentActivity activity, int requestPermission) {
        // Uses its own tag, so one denial dialog can be open alongside a disclosure dialog but
        // never two denial dialogs at once.
        if (activity.getSupportFragmentManager().findFragmentByTag("prominent-disclosure-denied-dialog") != null) {
            return;
        }

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                AppApplication.get().getString(R.string.location_relational_denied_title),
                AppApplication.get().getString(R.string.location_relational_description),
                AppApplication.get().getString(R.string.location_relational_denied_positive_btn),
                AppApplication.get().getString(R.string.location_relational_denied_negative_btn),
                "prominent-disclosure-denied-dialog"
        );

        dialog.setListener(new AlertListener() {
            @Override
            public void onPositiveClick(Dialog dialog, String tag) {
                // Opens the system app-details screen for the package named in the URI, started in
                // a new task.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", "com.qualario.cycling", null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }

            @Override
            public void onNegativeClick(Dialog dialog, String tag) {
            }
        });

        dialog.show(activity.getSupportFragmentManager(), "prominent-disclosure-denied-dialog");
    }

    /**
     * The user's answer reaches onRequestBleResult through the host, carrying REQUEST_ENABLE_BT.
     */
    private void requestEnableBle() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        controlBleListener.requestBleEnable(enableBtIntent, BluetoothPermissionHandle.REQUEST_ENABLE_BT);
    }
}
