/*
 * Tests the trainer firmware update screen, DfuActivity, against a local S3Server that serves a
 * firmware list naming WHISPER version 1.1.0. Each test opens the screen and picks a trainer from
 * its sensor dialog. The screen then compares the trainer's firmware with the list and either
 * offers the update or says the trainer is up to date. An offered update starts
 * FirmwareDownloadingService. The test runs that service by hand, records its progress events from
 * the Otto bus, and then checks the downloaded file and the DfuService start that installs it.
 * Other tests cover a zip missing on the server and an abort broadcast that arrives while the
 * screen is paused.
 */
package com.qualario.jetblackpro.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.qualario.jetblackpro.BusProvider;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.stubs.FakeFtmsTrainer;
import com.qualario.jetblackpro.stubs.S3Server;
import com.qualario.jetblackpro.utils.sensor.dfu.DfuActivity;
import com.qualario.jetblackpro.utils.sensor.dfu.DfuService;
import com.qualario.jetblackpro.utils.sensor.dfu.FirmwareDownloadingService;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The trainer firmware update: the firmware list and files come from the S3 stand-in.
 */
public class FirmwareUpdateTest extends SensorTestBase {

    /**
     * Holds one WHISPER entry at version 1.1.0. The last part of its url, whisper-1.1.0.zip, is
     * both the server key the tests fill and the file name the download is saved under.
     */
    private static final String FIRMWARE_LIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array><dict>"
            + "<key>device</key><string>WHISPER</string><key>version_name</key><string>1.1.0</string>"
            + "<key>update_date</key><string>03/01/2024</string>"
            + "<key>url</key><string>http://firmware.invalid/Firmwares/whisper-1.1.0.zip</string></dict></array></plist>";

    private S3Server s3;

    @Before
    public void startS3() throws Exception {
        // Each test gets a fresh temporary directory, so files put by one test are never served to
        // another.
        s3 = new S3Server(Files.createTempDirectory("s3").toFile());
        s3.start();
        // Only the list is stored here; each test decides whether the zip exists on the server.
        s3.put("Firmwares/firmwares_2020.plist", FIRMWARE_LIST.getBytes(StandardCharsets.UTF_8), 0);
    }

    @After
    public void stopS3() throws Exception {
        s3.shutdown();
    }

    @Test
    public void oldFirmwareIsOfferedDownloadedAndInstalled() throws Exception {
        // Seeding with 1 gives the same 40000 bytes on every run, so the byte-for-byte check below
        // always compares against known content.
        byte[] zip = new byte[40000];
        new Random(1).nextBytes(zip);
        s3.put("Firmwares/whisper-1.1.0.zip", zip, 0);
        DfuActivity dfu = pickTrainer(trainer);
        // The status text formatted with 1.1.0 appears only after the list was fetched and the
        // trainer's firmware was judged older than 1.1.0.
        await(() -> text(dfu, R.id.update_status_txt).equals(dfu.getString(R.string.update_firmware_need_update, "1.1.0")));
        List<Float> progress = new ArrayList<>();
        // Collects the progress value of downloading events only; other NotificationEvents on the
        // bus are ignored.
        Object recorder = new Object() {
            @Subscribe
            public void on(NotificationEvent event) {
                if (FirmwareDownloadingService.STATE_DOWNLOADING.equals(event.getType())) {
                    progress.add(event.getData().getFloat(FirmwareDownloadingService.EXTRA_SEND_PROGRESS));
                }
            }
        };
        // Registering before the click and unregistering after the download keeps the recorded
        // progress to this one download.
        BusProvider.getInstance().register(recorder);
        // The click only records a service start; download() is what actually runs the service.
        dfu.findViewById(R.id.update_fwr_btn).performClick();
        download();
        BusProvider.getInstance().unregister(recorder);

        // Each value must be strictly above the one before, and the last must be 100, so the
        // progress rises to a complete download without repeats.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        assertEquals(100f, progress.get(progress.size() - 1), 0.001f);
        // The saved file is expected in Key.FOLDER_TEMP_PATH under the name taken from the url in
        // the list.
        String file = Key.FOLDER_TEMP_PATH + File.separator + "whisper-1.1.0.zip";
        assertArrayEquals(zip, Files.readAllBytes(new File(file).toPath()));
        // After the download the screen starts DfuService, and its intent carries this trainer's
        // address and the saved file's path.
        Intent install = startedService(DfuService.class);
        assertEquals(trainer.device.getAddress(), install.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(file, install.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }

    @Test
    public void firmwareMissingOnTheServerFailsTheDownload() throws Exception {
        // No zip is stored, so the server has nothing at the url from the list.
        DfuActivity dfu = pickTrainer(trainer);
        // This waits for the button to be enabled rather than for a status text.
        await(() -> dfu.findViewById(R.id.update_fwr_btn).isEnabled());
        dfu.findViewById(R.id.update_fwr_btn).performClick();
        download();

        // The error appears in the download status text, and the button is enabled again so the
        // download can be retried.
        assertEquals(dfu.getString(R.string.update_firmware_error_network), text(dfu, R.id.download_fw_status_txt));
        assertTrue(dfu.findViewById(R.id.update_fwr_btn).isEnabled());
    }

    @Test
    public void transferAbortedWhileAwayIsNotTakenAsInstalled() throws Exception {
        DfuActivity dfu = pickTrainer(trainer);
        String available = dfu.getString(R.string.update_firmware_need_update, "1.1.0");
        await(() -> text(dfu, R.id.update_status_txt).equals(available));
        // The screen is paused first, so the abort broadcast arrives while the screen is away.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dfu);
        // sendBroadcastSync delivers at once; the aborted progress is addressed to the picked
        // trainer.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_ABORTED)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, trainer.device.getAddress()));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dfu);
        idle();

        // After resume the status still offers 1.1.0, so the aborted transfer was not counted as
        // an installed update.
        assertEquals(available, text(dfu, R.id.update_status_txt));
        assertTrue(dfu.findViewById(R.id.update_fwr_btn).isEnabled());
    }

    @Test
    public void trainerUpToDateIsToldSo() throws Exception {
        // This trainer reports firmware 1.1.0, the same as the list, and uses its own address
        // apart from the shared trainer.
        FakeFtmsTrainer current = new FakeFtmsTrainer("C4:00:00:00:00:03", "JB Current", "WHISPER", "1.1.0", HRM_ADDRESS, "HRM-Strap");
        DfuActivity dfu = pickTrainer(current);
        await(() -> text(dfu, R.id.update_status_txt).equals(dfu.getString(R.string.update_firmware_up_to_date)));

        // An up-to-date trainer gets the choose-session button in place of the update button.
        assertEquals(View.VISIBLE, dfu.findViewById(R.id.choose_session_btn).getVisibility());
        assertEquals(View.GONE, dfu.findViewById(R.id.update_fwr_btn).getVisibility());
    }

    /**
     * Opens the update screen and picks the trainer from the list it offers.
     */
    private DfuActivity pickTrainer(FakeFtmsTrainer which) throws InterruptedException {
        // The screen is started with a null intent.
        DfuActivity dfu = start(DfuActivity.class, null);
        // The picker dialog is added after the screen starts, so the test waits until the fragment
        // manager holds it under this tag.
        await(() -> dfu.getSupportFragmentManager().findFragmentByTag("sensor_discover_and_connect") != null);
        DialogFragment picker = (DialogFragment) dfu.getSupportFragmentManager().findFragmentByTag("sensor_discover_and_connect");
        ListView list = picker.getDialog().findViewById(R.id.lv_list_device);
        // advertise() is called inside the condition, so the trainer advertises again on each poll
        // until the list shows exactly one device.
        await(() -> {
            which.advertise();
            return list.getAdapter().getCount() == 1;
        });
        // Clicking position 0 picks the only listed trainer; idle runs what the pick posted to the
        // main looper.
        list.performItemClick(null, 0, 0);
        idle();
        return dfu;
    }

    /**
     * Runs the download the screen started.
     */
    private void download() {
        // The service is built from the intent the screen started. handleIntent runs its work on
        // this thread, and destroy ends it; idle then delivers the results the service posted back
        // to the screen.
        Robolectric.buildIntentService(FirmwareDownloadingService.class, startedService(FirmwareDownloadingService.class))
                .create().handleIntent().destroy();
        idle();
    }

    /**
     * getNextStartedService removes each intent it returns, so intents for other services are
     * consumed while skipping ahead. A later call therefore only sees starts that follow the
     * matched one, as when DfuService is looked up after the download.
     */
    private Intent startedService(Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }
}
