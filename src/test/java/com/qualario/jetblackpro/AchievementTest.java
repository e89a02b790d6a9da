/*
 * Robolectric tests of how AchievementManager turns a saved ride history into stored records. Each
 * test saves a HistoryModel whose workout CSV comes from TestSupport.recordRide or from a
 * hand-built WorkoutFileHandler. It then runs updateAchievementFromHistory and reads the stored
 * value per type back through AchievementDb. The expected numbers follow from the power and speed
 * profile that the recorded ride contains, so changing that profile means changing these values.
 */
package com.qualario.jetblackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qualario.jetblackpro.models.FTPModel;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.achievement.AchievementDb;
import com.qualario.jetblackpro.models.achievement.Achievement;
import com.qualario.jetblackpro.models.achievement.AchievementManager;
import com.qualario.jetblackpro.uploadsession.WorkoutFileHandler;
import com.qualario.jetblackpro.uploadsession.WorkoutRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AchievementTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test; exact counts below, such as ten unread achievements, assume no
        // records survive from another test.
        TestSupport.reset();
    }

    /**
     * Fails the test, rather than returning a default, when no record of the given type was saved.
     */
    private static float value(int type) {
        AchievementDb saved = AchievementDb.findByType(type);
        assertNotNull(saved);
        return saved.getValue();
    }

    @Test
    public void recordedRideGivesPowerSpeedAndFtpRecords() throws Exception {
        HistoryModel history = new HistoryModel();
        history.setTitle("Long Ride");
        history.setDate(new Date());
        history.setTime(1500 * 1000f);
        history.setHearRateAve(140);
        history.setWorkoutFile(TestSupport.recordRide(1500));
        assertTrue(history.save());

        AchievementManager manager = new AchievementManager(RuntimeEnvironment.getApplication());
        manager.updateAchievementFromHistory(history, null);

        assertEquals(400, value(AchievementDb.TYPE_POWER_10_SECS), 0);
        assertEquals(300, value(AchievementDb.TYPE_POWER_30_SECS), 0);
        assertEquals(300, value(AchievementDb.TYPE_POWER_1_MINS), 0);
        assertEquals(200, value(AchievementDb.TYPE_POWER_3_MINS), 0);
        assertEquals(200, value(AchievementDb.TYPE_POWER_5_MINS), 0);
        assertEquals(200, value(AchievementDb.TYPE_POWER_20_MINS), 0);
        assertEquals(50, value(AchievementDb.TYPE_SPEED_10_SECS), 0);
        assertEquals(40, value(AchievementDb.TYPE_SPEED_30_SECS), 0);
        assertEquals(40, value(AchievementDb.TYPE_SPEED_1_MINS), 0);
        // Each record points back to the history it came from.
        assertEquals(history.getId(), AchievementDb.findByType(AchievementDb.TYPE_POWER_10_SECS).getHistoryId());

        // 20 minutes mostly at 200 W with a short surge: FTP is 93 % of an average of 200 to 206 W.
        float ftp = value(AchievementDb.TYPE_FTP);
        // The upper bound allows up to 7200 / 1201 ≈ 6.0 W above 200, so ftp must lie between 0.93
        // × 200 = 186 and about 191.6; the 0.01 margins absorb float rounding.
        assertTrue(ftp >= 0.93f * 200 - 0.01f && ftp <= 0.93f * (200 + 7200f / 1201) + 0.01f);
        FTPModel selected = FTPModel.findSelected();
        assertNotNull(selected);
        // The selected FTP model stores the unscaled average, so dividing the record by 0.93
        // recovers it.
        assertEquals(ftp / 0.93f, selected.getAvePower(), 0.01);
        assertEquals(140, selected.getAveHR(), 0);

        // Ten unread achievements, matching the six power and three speed records asserted above
        // plus the FTP one.
        assertEquals(10, manager.findAchievementsNotRead(null).size());
        // Marking the FTP achievement read lowers the unread count by exactly one.
        manager.findAchievementFTPNotRead().read();
        assertEquals(9, manager.findAchievementsNotRead(null).size());

        // The same ride again sets no new record.
        manager.updateAchievementFromHistory(history, null);
        // A repeat run adds no second FTPModel and leaves the unread count at nine, so no record
        // was stored again as new.
        assertEquals(1, FTPModel.findAll().size());
        assertEquals(9, manager.findAchievementsNotRead(null).size());
    }

    @Test
    public void pauseBeforeTheSecondSampleStillGivesRecords() throws Exception {
        // The rider pauses for ten seconds after the first sample, then rides 200 W for 50 s.
        WorkoutFileHandler handler = WorkoutFileHandler.init();
        // t steps 0, 10, 11, …, 60: one sample at 0, a ten-second gap, then 51 samples one second
        // apart, all at 200 power and 30 speed.
        for (int t = 0; t <= 60; t = t == 0 ? 10 : t + 1) {
            // Distance is t × 30 / 3600, consistent with a constant speed of 30 per hour.
            handler.addRecord(new WorkoutRecorder.WorkoutRecorderBuilder().timeStamp(t).speed(30)
                    .cadence(90).power(200).distance(t * 30 / 3600f).heartRate(140).build());
        }
        handler.finish();
        HistoryModel history = new HistoryModel();
        history.setDate(new Date());
        history.setTime(60 * 1000f);
        history.setWorkoutFile(handler.getFilePath());
        assertTrue(history.save());

        new AchievementManager(RuntimeEnvironment.getApplication()).updateAchievementFromHistory(history, null);

        // Any 10 s window in the steady part averages exactly 200 and 30, so the gap after t = 0
        // must not drag the peaks below those values.
        assertEquals(200, value(AchievementDb.TYPE_POWER_10_SECS), 0);
        assertEquals(30, value(AchievementDb.TYPE_SPEED_10_SECS), 0);
    }

    @Test
    public void segmentRecordIsListedWithItsStoredTime() throws Exception {
        HistoryModel history = new HistoryModel();
        history.setTitle("Hill");
        history.setDate(new Date());
        history.setTime(1500 * 1000f);
        assertTrue(history.save());
        AchievementDb saved = new AchievementDb();
        saved.setType(AchievementDb.TYPE_SEGMENT_TIME);
        // Segment times are stored in milliseconds: 754,000 ms is 12 min 34 s, which is read back
        // as 00:12:34.
        saved.setValue(754 * 1000f);
        saved.setHistoryId(history.getId());
        saved.setSegmentId(7);
        assertTrue(saved.save());

        List<Achievement> all = new AchievementManager(RuntimeEnvironment.getApplication()).findAllAchievements();

        assertEquals(1, all.size());
        assertEquals("00:12:34", all.get(0).getValueReadable());
    }
}
