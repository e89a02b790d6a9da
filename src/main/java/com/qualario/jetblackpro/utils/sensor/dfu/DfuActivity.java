/*
 * Runs the firmware update screen for a smart trainer, from choosing the device to installing the
 * new firmware. Choosing a trainer in the picker dialog calls onSelected, which connects the
 * trainer or starts a cloud check whose listener stores mLatestFirmware and picks an
 * UPDATE_STATUS. The update button starts FirmwareDownloadingService, and onNotificationAvailable
 * turns download events into view updates, calling installFirmware once the file is downloaded.
 * DfuControl then reports install stages through dfuProgressListener. mResumed decides whether a
 * DFU abort or error is shown right away or stored in mDfuError for onResume, and each view change
 * goes through checkUpdateAvailableViews and the two progress-view methods.
 */
package com.qualario.jetblackpro.utils.sensor.dfu;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.HomeTabActivity;
import com.qualario.jetblackpro.activities.base.HardwareConnectorActivity;
import com.qualario.jetblackpro.apis.amazon.S3ClientManager;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorService;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.qualario.jetblackpro.widgets.ButtonAutoSelector;
import com.squareup.otto.Subscribe;

import java.util.Date;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

/**
 * Implements OnSmartTrainerSelected so the discovery dialog opened by openFindSmartTrainerDialog
 * can hand the chosen trainer back through onSelected.
 */
public class DfuActivity extends HardwareConnectorActivity implements SensorFirmwareCheckingDialogFragment.OnSmartTrainerSelected {
    /**
     * Bundle key for mDfuError, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String DATA_DFU_ERROR = "dfu_error";
    private TextView mDeviceNameTxt;
    private TextView mDeviceInfoTxt;
    private TextView mUpdateStatusTxt;
    private TextView mInstallStatusTxt;
    private ProgressBar mInstallProgress;
    private ButtonAutoSelector mUpdateBtn;
    private ButtonAutoSelector mChooseSessionBtn;
    private ButtonAutoSelector mCancelBtn;
    private ButtonAutoSelector mChooseDeviceBtn;
    /**
     * Trainer being updated, or null until one is picked or adopted in
     * onSensorConnectionStateChanged; null makes getUpdateStatus return NO_DEVICE and makes
     * installFirmware and checkLatestFirmware return early.
     */
    private WahooSensorModel mSmartTrainer;
    /**
     * Kept only so onDestroy can unregister its listener; each call to checkLatestFirmware that
     * reaches the cloud replaces it.
     */
    private FirmwareChecking mFirmwareChecking;
    private DfuControl mDfuControl;

    /**
     * Newest firmware found in the cloud for the trainer, set in onChecked; while it is null,
     * downloadFirmware and installFirmware do nothing and the status texts show an empty version.
     */
    private Firmware mLatestFirmware;
    /**
     * True between onResume and onPause; the abort and error callbacks read it to choose between
     * updating the screen now and deferring.
     */
    private boolean mResumed;
    /**
     * Error message from a DFU failure that arrived while paused, kept for onResume to show.
     */
    private String mDfuError;
    /**
     * Each install stage maps to one INSTALLING_STATE, and -1 marks progress as unused. The
     * ongoing stages also force INSTALLING_FIRMWARE, which keeps the update button disabled even
     * on a screen opened during a transfer.
     */
    private DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            updateInstallingFirmwareViews(DfuControl.INSTALLING_STATE.DEVICE_CONNECTING, -1);
            checkUpdateAvailableViews(UPDATE_STATUS.INSTALLING_FIRMWARE);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            updateInstallingFirmwareViews(DfuControl.INSTALLING_STATE.STARTING, -1);
            checkUpdateAvailableViews(UPDATE_STATUS.INSTALLING_FIRMWARE);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            updateInstallingFirmwareViews(DfuControl.INSTALLING_STATE.ENABLING, -1);
            checkUpdateAvailableViews(UPDATE_STATUS.INSTALLING_FIRMWARE);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            updateInstallingFirmwareViews(DfuControl.INSTALLING_STATE.VALIDATING, -1);
            checkUpdateAvailableViews(UPDATE_STATUS.INSTALLING_FIRMWARE);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            updateInstallingFirmwareViews(DfuControl.INSTALLING_STATE.DISCONNECTING, -1);
            checkUpdateAvailableViews(UPDATE_STATUS.INSTALLING_FIRMWARE);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // The completed text and a full bar stay visible for 200 ms before onTransferCompleted
            // replaces them with the up-to-date screen.
            updateInstallingFirmwareViews(DfuControl.INSTALLING_STATE.COMPLETED, -1);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTransferCompleted();

                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null)
                        manager.cancel(283);
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // While resumed, the aborted text is shown for 200 ms; then the views go back to
            // AVAILABLE with a toast, and the same notification id is cancelled as on the
            // completed and error paths.
            if (mResumed) {
                updateInstallingFirmwareViews(DfuControl.INSTALLING_STATE.ABORTED, -1);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateInstallingFirmwareViews(null, -1);
                        checkUpdateAvailableViews(UPDATE_STATUS.AVAILABLE);
                        ToastUtil.show("Install firmware has been cancelled");

                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null)
                            manager.cancel(283);
                    }
                }, 200);
            } else {
                // While paused the install views are hidden and the update button is enabled
                // again right away, without the toast.
                updateInstallingFirmwareViews(null, -1);
                checkUpdateAvailableViews(UPDATE_STATUS.AVAILABLE);

                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null)
                    manager.cancel(283);
            }
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // The percent goes straight into the bar, so a value of 42 shows the bar at 42 under
            // the installing text.
            updateInstallingFirmwareViews(DfuControl.INSTALLING_STATE.PROGRESS_CHANGED, percent);
            checkUpdateAvailableViews(UPDATE_STATUS.INSTALLING_FIRMWARE);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // While resumed, the error text shows for 200 ms before the retry dialog. While
            // paused, only the message is stored and the notification stays until onResume cancels
            // it.
            if (mResumed) {
                updateInstallingFirmwareViews(DfuControl.INSTALLING_STATE.ERROR, -1);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDfuError(message);

                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null)
                            manager.cancel(283);
                    }
                }, 200);
            } else {
                mDfuError = message;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_dfu);
        // An error recorded while paused survives recreation; onResume replays it once.
        if (savedInstanceState != null) {
            mDfuError = savedInstanceState.getString(DATA_DFU_ERROR);
        }

        // Created before the views so isCreated can be asked whether an install already exists,
        // which decides the starting screen below.
        mDfuControl = new DfuControl();
        mDeviceNameTxt = (TextView) findViewById(R.id.device_name_txt);
        mDeviceInfoTxt = (TextView) findViewById(R.id.device_info_txt);
        mUpdateStatusTxt = (TextView) findViewById(R.id.update_status_txt);
        mInstallStatusTxt = (TextView) findViewById(R.id.download_fw_status_txt);
        mInstallProgress = (ProgressBar) findViewById(R.id.download_fw_progress_bar);
        mUpdateBtn = (ButtonAutoSelector) findViewById(R.id.update_fwr_btn);
        mUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadFirmware();
            }
        });
        mChooseSessionBtn = (ButtonAutoSelector) findViewById(R.id.choose_session_btn);
        mChooseSessionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DfuActivity.this, HomeTabActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        mCancelBtn = (ButtonAutoSelector) findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mChooseDeviceBtn = (ButtonAutoSelector) findViewById(R.id.choose_device_btn);
        mChooseDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFindSmartTrainerDialog();
            }
        });

        // When an install already exists, the screen starts in the installing state.
        // updateDownloadFirmwareViews with "state_downloaded" forces INSTALLING_FIRMWARE again,
        // and the STARTING call then overwrites its status text. Otherwise only the choose-device
        // button is visible.
        if (mDfuControl.isCreated(DfuActivity.this)) {
            checkUpdateAvailableViews(UPDATE_STATUS.INSTALLING_FIRMWARE);
            updateDownloadFirmwareViews("state_downloaded", 100, -1);
            updateInstallingFirmwareViews(DfuControl.INSTALLING_STATE.STARTING, -1);
        } else {
            checkUpdateAvailableViews(UPDATE_STATUS.NO_DEVICE);
            updateDownloadFirmwareViews(null, -1, -1);
            updateInstallingFirmwareViews(null, -1);
        }

        // Registered here and again in onStart so DFU stages reach dfuProgressListener; onDestroy
        // unregisters it.
        mDfuControl.registerListener(dfuProgressListener, DfuActivity.this);
        ActionBar actionBar = getActionBar();
        // The up arrow is handled in onOptionsItemSelected, where android.R.id.home finishes the
        // screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when no error is pending, which onCreate reads back as nothing to replay.
        outState.putString(DATA_DFU_ERROR, mDfuError);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;

        // showDfuError resets the views to AVAILABLE and opens the retry dialog for the stored
        // message.
        if (!TextUtils.isEmpty(mDfuError))
            showDfuError(mDfuError);

        // A stored error counts as pending even when it is an empty string; it is cleared here so
        // it is replayed only once per resume.
        if (mDfuError != null) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.cancel(283);
            mDfuError = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From now on, an abort resets the views without delay or toast, and an error is only
        // stored in mDfuError.
        mResumed = false;
    }

    @Override
    public void onSelected(WahooSensorModel smartTrainer) {
        mSmartTrainer = smartTrainer;

        // An unsaved trainer is saved before anything else, so it is known to the rest of the app.
        if (!mSmartTrainer.isSaved())
            saveSensor(mSmartTrainer);

        updateSmartTrainerInfoViews();

        // A trainer not yet connected only shows CONNECTING_DEVICE here; its cloud check waits for
        // onNewCapabilityDetected, the other caller of checkLatestFirmware.
        if (!mSmartTrainer.isConnected()) {
            connectSensor(mSmartTrainer);
            checkUpdateAvailableViews(UPDATE_STATUS.CONNECTING_DEVICE);
        } else {
            checkLatestFirmware();
        }
    }

    /**
     * The device's revision is set locally to the new version so the info line matches before the
     * device reports it again. A screen opened while the transfer was already running knows
     * neither, so it only shows up to date.
     */
    private void onTransferCompleted() {
        updateInstallingFirmwareViews(null, -1);
        checkUpdateAvailableViews(UPDATE_STATUS.UP_TO_DATE);
        if (mSmartTrainer == null || mLatestFirmware == null)
            return;
        mSmartTrainer.setFirmwareRevision(mLatestFirmware.getVersion());
        updateSmartTrainerInfoViews();

        // Stores the installed version and the current time in milliseconds.
        // updateSmartTrainerInfoViews falls back to a version and date from PreferenceUtil when
        // the device reports none.
        PreferenceUtil.getInstance(this).setVersionDateFirmWare(mLatestFirmware.getVersion(), new Date().getTime());
    }

    /**
     * Used for DFU errors whether they arrive while resumed or are replayed in onResume. The
     * dialog's retry button reinstalls from the file already downloaded.
     */
    private void showDfuError(String message) {
        updateInstallingFirmwareViews(null, -1);
        checkUpdateAvailableViews(UPDATE_STATUS.AVAILABLE);
        showErrorMessage(message);
    }

    /**
     * Starts the background download of the S3 file into the local path. The later download stages
     * reach this screen through onNotificationAvailable, which handles the same state strings.
     */
    private void downloadFirmware() {
        if (mLatestFirmware == null)
            return;

        FirmwareDownloadingService.startDownloadFirmware(DfuActivity.this, mLatestFirmware.getS3FileName(), mLatestFirmware.getLocalFilePath());
        // Shows the starting text at progress 0 and switches to DOWNLOADING_FIRMWARE, which
        // disables the update button while the download runs.
        updateDownloadFirmwareViews("state_started", -1, -1);
    }

    /**
     * Called when the download completes and from the retry button. It flashes the file at the
     * local path that downloadFirmware filled to the trainer's Bluetooth address; its stages come
     * back through dfuProgressListener.
     */
    private void installFirmware() {
        if (mLatestFirmware == null || mSmartTrainer == null)
            return;

        String mac = mSmartTrainer.getBluetoothAddress();
        String name = mSmartTrainer.getName();
        String fileNamePath = mLatestFirmware.getLocalFilePath();
        mDfuControl.start(mac, name, null, fileNamePath, DfuActivity.this);
    }

    /**
     * Each status sets every button's visibility, so the order of calls decides the final screen.
     * AVAILABLE, DOWNLOADING_FIRMWARE and INSTALLING_FIRMWARE show mLatestFirmware's version, or
     * an empty one when none is known (a screen opened while a transfer was already running).
     */
    private void checkUpdateAvailableViews(UPDATE_STATUS updateStatus) {
        switch (updateStatus) {
            case CONNECTING_DEVICE:
                // CONNECTING_DEVICE and CHECKING_DEVICE_FIRMWARE show the update button but keep
                // it disabled.
                mUpdateBtn.setVisibility(View.VISIBLE);
                mUpdateBtn.setEnabled(false);
                mChooseSessionBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mUpdateStatusTxt.setText(R.string.update_firmware_connecting_to_device);
                mChooseDeviceBtn.setVisibility(View.GONE);
                break;
            case CHECKING_DEVICE_FIRMWARE:
                mUpdateBtn.setVisibility(View.VISIBLE);
                mUpdateBtn.setEnabled(false);
                mChooseSessionBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mUpdateStatusTxt.setText(R.string.update_firmware_checking_firmware_device);
                mChooseDeviceBtn.setVisibility(View.GONE);
                break;
            case AVAILABLE:
                mUpdateBtn.setVisibility(View.VISIBLE);
                mUpdateBtn.setEnabled(true);
                mChooseSessionBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mUpdateStatusTxt.setText(getString(R.string.update_firmware_need_update, mLatestFirmware != null ? mLatestFirmware.getVersion() : ""));
                mChooseDeviceBtn.setVisibility(View.GONE);
                break;
            case NO_DEVICE:
                // NO_DEVICE leaves the choose-device button as the only visible button; the update
                // button's enabled flag is left as it was.
                mUpdateBtn.setVisibility(View.GONE);
                mChooseSessionBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mUpdateStatusTxt.setText(R.string.no_device_to_update_firmware);
                mChooseDeviceBtn.setVisibility(View.VISIBLE);
                break;
            case NOT_AVAILABLE:
                // NOT_AVAILABLE leaves only the cancel button; the cloud listener overwrites this
                // status text right after.
                mUpdateBtn.setVisibility(View.GONE);
                mChooseSessionBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.VISIBLE);
                mUpdateStatusTxt.setText(R.string.update_not_available);
                mChooseDeviceBtn.setVisibility(View.GONE);
                break;
            case UP_TO_DATE:
                // UP_TO_DATE offers only the choose-session button, which restarts the home screen
                // as a new task.
                mUpdateBtn.setVisibility(View.GONE);
                mChooseSessionBtn.setVisibility(View.VISIBLE);
                mCancelBtn.setVisibility(View.GONE);
                mUpdateStatusTxt.setText(R.string.update_firmware_up_to_date);
                mChooseDeviceBtn.setVisibility(View.GONE);
                break;
            case DOWNLOADING_FIRMWARE:
            case INSTALLING_FIRMWARE:
                mUpdateBtn.setVisibility(View.VISIBLE);
                mUpdateBtn.setEnabled(false);
                mChooseSessionBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mUpdateStatusTxt.setText(getString(R.string.update_firmware_updating, mLatestFirmware != null ? mLatestFirmware.getVersion() : ""));
                mChooseDeviceBtn.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The checks run in order. A connected trainer on "1.2" with latest "1.2" gives UP_TO_DATE,
     * and latest "1.3" gives AVAILABLE. Strings must match exactly, so "1.2" against "1.2.0"
     * counts as AVAILABLE, and an empty latest version always gives AVAILABLE.
     */
    private UPDATE_STATUS getUpdateStatus() {
        if (mSmartTrainer == null)
            return UPDATE_STATUS.NO_DEVICE;

        if (!mSmartTrainer.isConnected())
            return UPDATE_STATUS.CONNECTING_DEVICE;

        // Reached only if onChecked received a null firmware, since that is the only caller;
        // DOWNLOADING_FIRMWARE then keeps the update button disabled.
        if (mLatestFirmware == null)
            return UPDATE_STATUS.DOWNLOADING_FIRMWARE;

        String latestVersion = mLatestFirmware.getVersion();
        String currentVersion = mSmartTrainer.getFirmwareRevision();

        if (!TextUtils.isEmpty(latestVersion) && latestVersion.equals(currentVersion))
            return UPDATE_STATUS.UP_TO_DATE;

        return UPDATE_STATUS.AVAILABLE;
    }

    /**
     * A null state hides the views with INVISIBLE, so they keep their layout space, unlike the
     * GONE used by updateInstallingFirmwareViews. An unknown string leaves type at -1, which makes
     * the views visible without changing their text. The float progress is truncated, so 57.9
     * shows as 57.
     */
    private void updateDownloadFirmwareViews(String state, float progress, int errorCode) {
        if (state == null) {
            mInstallStatusTxt.setVisibility(View.INVISIBLE);
            mInstallProgress.setVisibility(View.INVISIBLE);
        } else {
            mInstallStatusTxt.setVisibility(View.VISIBLE);
            mInstallProgress.setVisibility(View.VISIBLE);
            int type = -1;
            switch (state) {
                case "state_started":
                    type = 0;
                    break;
                case "state_downloading":
                    type = 1;
                    break;
                case "state_error":
                    type = 2;
                    break;
                case "state_paused":
                    type = 3;
                    break;
                case "state_stopped":
                    type = 4;
                    break;
                case "state_downloaded":
                    type = 5;
                    break;
            }
            switch (type) {
                case 0:
                    // start
                    mInstallStatusTxt.setText(R.string.download_firmware_starting);
                    mInstallProgress.setProgress(0);
                    checkUpdateAvailableViews(UPDATE_STATUS.DOWNLOADING_FIRMWARE);
                    break;
                case 1:
                    mInstallStatusTxt.setText(R.string.download_firmware_downloading);
                    mInstallProgress.setProgress((int) progress);
                    checkUpdateAvailableViews(UPDATE_STATUS.DOWNLOADING_FIRMWARE);
                    break;
                case 2:
                    // state error
                    if (errorCode == 1) {
                        mInstallStatusTxt.setText(R.string.update_firmware_error_saving_file);
                    } else if (errorCode == 0) {
                        mInstallStatusTxt.setText(R.string.update_firmware_error_network);
                    } else {
                        mInstallStatusTxt.setText(R.string.update_firmware_error_download_file);
                    }
                    // Error, paused and stopped all fall back to AVAILABLE, which re-enables the
                    // update button so the download can be started again.
                    checkUpdateAvailableViews(UPDATE_STATUS.AVAILABLE);
                    break;
                case 3:
                    // paused
                    mInstallStatusTxt.setText(R.string.download_firmware_paused);
                    checkUpdateAvailableViews(UPDATE_STATUS.AVAILABLE);
                    break;
                case 4:
                    // stopped
                    mInstallStatusTxt.setText(R.string.download_firmware_stopped);
                    checkUpdateAvailableViews(UPDATE_STATUS.AVAILABLE);
                    break;
                case 5:
                    // completed
                    mInstallStatusTxt.setText(R.string.download_firmware_downloaded);
                    // The bar is reset to 0 for the install stage, and INSTALLING_FIRMWARE keeps
                    // the update button disabled until DFU reports an outcome.
                    mInstallProgress.setProgress(0);
                    checkUpdateAvailableViews(UPDATE_STATUS.INSTALLING_FIRMWARE);
                    break;
            }
        }
    }

    /**
     * The progress argument is read only for PROGRESS_CHANGED; ABORTED and ERROR change the text
     * but leave the bar where it was.
     */
    private void updateInstallingFirmwareViews(DfuControl.INSTALLING_STATE installingState, int progress) {
        if (installingState == null) {
            mInstallProgress.setVisibility(View.GONE);
            mInstallStatusTxt.setVisibility(View.GONE);
        } else {
            mInstallProgress.setVisibility(View.VISIBLE);
            mInstallStatusTxt.setVisibility(View.VISIBLE);
            switch (installingState) {
                case DEVICE_CONNECTING:
                    mInstallProgress.setProgress(0);
                    mInstallStatusTxt.setText(R.string.install_firmware_connecting);
                    break;
                case STARTING:
                    mInstallProgress.setProgress(0);
                    mInstallStatusTxt.setText(R.string.install_firmware_starting);
                    break;
                case ENABLING:
                    mInstallProgress.setProgress(0);
                    mInstallStatusTxt.setText(R.string.install_firmware_starting_bootloader);
                    break;
                case VALIDATING:
                    mInstallProgress.setProgress(0);
                    mInstallStatusTxt.setText(R.string.install_firmware_validating);
                    break;
                case DISCONNECTING:
                    mInstallProgress.setProgress(0);
                    mInstallStatusTxt.setText(R.string.install_firmware_disconnecting);
                    break;
                case COMPLETED:
                    mInstallProgress.setProgress(100);
                    mInstallStatusTxt.setText(R.string.install_firmware_completed);
                    break;
                case ABORTED:
                    mInstallStatusTxt.setText(R.string.install_firmware_aborted);
                    break;
                case PROGRESS_CHANGED:
                    mInstallProgress.setProgress(progress);
                    mInstallStatusTxt.setText(R.string.install_firmware_installing);
                    break;
                case ERROR:
                    mInstallStatusTxt.setText(R.string.install_firmware_error);
                    break;
            }
        }
    }

    /**
     * Uses the device's revision, or else the version stored in preferences. It adds the stored
     * date when there is one, and leaves the info text unchanged when no version is known at all.
     */
    private void updateSmartTrainerInfoViews() {
        String firmwareRev = null;
        if (mSmartTrainer != null) {
            firmwareRev = mSmartTrainer.getFirmwareRevision();
            mDeviceNameTxt.setText(mSmartTrainer.getName());
        }

        if (TextUtils.isEmpty(firmwareRev)) {
            firmwareRev = PreferenceUtil.getInstance(this).getVersionFirmware();
        }

        if (!TextUtils.isEmpty(firmwareRev)) {
            String dateFirmware = PreferenceUtil.getInstance(this).getDateFirmware();
            if (!TextUtils.isEmpty(dateFirmware))
                mDeviceInfoTxt.setText(getString(R.string.update_firmware_device_version_date, firmwareRev, dateFirmware));
            else
                mDeviceInfoTxt.setText(getString(R.string.update_firmware_device_version, firmwareRev));
        }
    }

    /**
     * The dialog has a single retry button, so dismissing it leaves the screen in the AVAILABLE
     * state set by showDfuError.
     */
    private void showErrorMessage(String message) {
        new AlertDialog.Builder(DfuActivity.this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.retry_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        installFirmware();
                    }
                }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mnu_dfu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen; the find-trainer item opens the same picker as the
        // choose-device button.
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.mnu_find_trainer:
                openFindSmartTrainerDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * While an install exists, the picker is replaced by a toast, so the trainer cannot be
     * switched during a transfer.
     */
    private void openFindSmartTrainerDialog() {
        if (mDfuControl.isCreated(DfuActivity.this)) {
            ToastUtil.show("Installing firmware...");
        } else {
            SensorFirmwareCheckingDialogFragment.newInstance()
                    .show(getSupportFragmentManager(), "sensor_discover_and_connect");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers the listener again each time the screen starts, alongside the registration in
        // onCreate.
        mDfuControl.registerListener(dfuProgressListener, DfuActivity.this);
    }

    @Override
    protected void onHardwareConnectorServiceConnected(HardwareConnectorService service) {
        // The picker opens on its own as soon as the hardware service connects, unless an install
        // already exists.
        openFindSmartTrainerDialog();
    }

    @Subscribe
    @Override
    public void onNotificationAvailable(NotificationEvent event) {
        // The event type uses the same state strings as updateDownloadFirmwareViews; any other
        // type falls through to the base class.
        String state = event.getType();
        int type = -1;
        switch (state) {
            case "state_started":
                type = 0;
                break;
            case "state_downloading":
                type = 1;
                break;
            case "state_error":
                type = 2;
                break;
            case "state_paused":
                type = 3;
                break;
            case "state_stopped":
                type = 4;
                break;
            case "state_downloaded":
                type = 5;
                break;
        }
        switch (type) {
            case 0:
                // start
                updateDownloadFirmwareViews(state, -1, -1);
                break;
            case 1:
                // Downloading and error events that carry no data bundle are dropped without any
                // view change.
                if (event.getData() != null) {
                    updateDownloadFirmwareViews(state, event.getData().getFloat("progress"), -1);
                }
                break;
            case 2:
                // state error
                if (event.getData() != null)
                    updateDownloadFirmwareViews(state, -1, event.getData().getInt("error_code"));
                break;
            case 3:
                // paused
                updateDownloadFirmwareViews("state_paused", -1, -1);
                break;
            case 4:
                // stopped
                updateDownloadFirmwareViews("state_stopped", -1, -1);
                break;
            case 5:
                // completed
                updateDownloadFirmwareViews(state, 100, -1);
                installFirmware();
                break;
            default:
                // Events this screen does not handle go to HardwareConnectorActivity.
                super.onNotificationAvailable(event);
        }
    }

    @Override
    protected void onNewCapabilityDetected() {
        // Refreshes the info line, then checks the cloud; checkLatestFirmware skips the check when
        // firmware for this device key is already known.
        super.onNewCapabilityDetected();
        updateSmartTrainerInfoViews();
        checkLatestFirmware();
    }

    @Override
    protected void onSensorConnectionStateChanged() {
        super.onSensorConnectionStateChanged();

        // With no trainer chosen, the first connected fitness sensor is adopted. A connected
        // sensor matching the held trainer replaces the model so later isConnected and revision
        // reads use the current instance. The views are not refreshed here.
        for (SensorModel sensor : getConnectedSensors()) {
            if (mSmartTrainer == null && sensor.isFitnessSensor())
                mSmartTrainer = (WahooSensorModel) sensor;

            if (mSmartTrainer != null && mSmartTrainer.sameSensor(sensor))
                mSmartTrainer = (WahooSensorModel) sensor;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the DFU listener and the cloud-check listener so no callbacks reach this
        // screen after it is destroyed.
        if (mDfuControl != null) {
            mDfuControl.unRegisterListener(dfuProgressListener, DfuActivity.this);
        }
        if (mFirmwareChecking != null) {
            mFirmwareChecking.unRegisterListener();
        }

        if (mDfuControl != null) {
            mDfuControl.unRegisterListener(dfuProgressListener, DfuActivity.this);
        }
    }

    /**
     * The supported-device string from the trainer serves as the lookup key in the cloud catalog.
     * An empty key means no check at all, and a key matching mLatestFirmware's device reuses the
     * earlier result.
     */
    private void checkLatestFirmware() {
        if (mSmartTrainer == null)
            return;

        String localFilePath = mSmartTrainer.getFirmwareSupportedDevice();
        if (mLatestFirmware != null && mLatestFirmware.getDevice().equals(localFilePath))
            return;

        if (!TextUtils.isEmpty(localFilePath)) {
            //checking firmware in cloud
            mFirmwareChecking = new FirmwareChecking(S3ClientManager.getInstance(), firmwareCloudCheckingListener);
            // The fixed catalog path and the device key are passed on; the outcome arrives in
            // firmwareCloudCheckingListener.
            mFirmwareChecking.execute("Firmwares/firmwares_2020.plist", localFilePath);
        }
    }

    /**
     * The screen states that checkUpdateAvailableViews turns into button visibility, the enabled
     * flag and the status text.
     */
    private enum UPDATE_STATUS {CONNECTING_DEVICE, CHECKING_DEVICE_FIRMWARE, AVAILABLE, NO_DEVICE, NOT_AVAILABLE, UP_TO_DATE, DOWNLOADING_FIRMWARE, INSTALLING_FIRMWARE}


    /**
     * Each failure path first sets NOT_AVAILABLE, whose own text would otherwise win, and only
     * then writes its specific message; swapping the two calls would hide the message.
     */
    FirmwareChecking.LatestVersionListener firmwareCloudCheckingListener = new FirmwareChecking.LatestVersionListener() {
        @Override
        public void onStart() {
            checkUpdateAvailableViews(UPDATE_STATUS.NOT_AVAILABLE);
            mUpdateStatusTxt.setText(R.string.checking_latest_version_of_firmware);
        }

        @Override
        public void onNetworkError() {
            checkUpdateAvailableViews(UPDATE_STATUS.NOT_AVAILABLE);
            mUpdateStatusTxt.setText(R.string.cannot_load_latest_firmware_information);
        }

        @Override
        public void onIOError() {
            checkUpdateAvailableViews(UPDATE_STATUS.NOT_AVAILABLE);
            mUpdateStatusTxt.setText(R.string.cannot_load_latest_firmware_information);

        }

        @Override
        public void onWrongFormat() {
            checkUpdateAvailableViews(UPDATE_STATUS.NOT_AVAILABLE);
            mUpdateStatusTxt.setText(R.string.there_is_problem_with_latest_firmware_information);

        }

        @Override
        public void onChecked(Firmware firmware) {
            // Stored before getUpdateStatus runs, because that method compares this firmware's
            // version with the trainer's revision.
            mLatestFirmware = firmware;

            mUpdateStatusTxt.setText("");
            // For example, a trainer on an older version ends up AVAILABLE, which shows the new
            // version and enables the update button.
            checkUpdateAvailableViews(getUpdateStatus());
        }
    };
}
