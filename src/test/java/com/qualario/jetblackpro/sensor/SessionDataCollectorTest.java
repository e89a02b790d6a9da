/*
 * Checks how SessionDataCollector builds a free ride from a BLE trainer connected through
 * TrainerRig. Setup clears the collector singleton, sets an update rate long enough that its timer
 * never fires during the test, and hands the collector the rig's service. Each test then feeds in
 * a reading through the trainer, settles the loopers and calls updateData once, so every tick is
 * under the test's control. Teardown either discards a session that has data or unprepares one
 * that has none, and then closes the rig.
 */
package com.qualario.jetblackpro.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.TrainerModel;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.stubs.FakeFtmsTrainer;
import com.qualario.jetblackpro.utils.sensor.SessionDataCollector;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * A free ride collected from the BLE trainer's live data, one collector tick after each reading.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionDataCollectorTest {

    private TrainerRig rig;
    private SessionDataCollector collector;

    @Before
    public void setUp() throws Exception {
        rig = new TrainerRig();
        ReflectionHelpers.callStaticMethod(Class.forName("com.qualario.jetblackpro.TestSupport"), "preload");
        // Clearing the singleton makes getInstance below build a fresh collector for this test's
        // activity instead of returning one left over from an earlier test.
        ReflectionHelpers.setStaticField(SessionDataCollector.class, "instance", null);
        // The collector's own timer then waits far beyond the test, which ticks it itself.
        UserDefaults.getInstance().setUpdateRate(10_000);
        collector = SessionDataCollector.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        collector.setSensorService(rig.service);
        rig.connect(rig.discover(WahooSensorModel.class));
    }

    @After
    public void tearDown() {
        if (collector.hasData()) {
            collector.discardSession();
        } else {
            collector.unPrepareCollecting();
        }
        rig.close();
    }

    private void start() {
        // prepareCollecting has to come before the start call; the assert makes a refused start
        // fail straight away.
        collector.prepareCollecting(SessionModel.findResistanceFreeRidingSession());
        assertTrue(collector.startMusicSessionCollecting());
    }

    @Test
    public void averagesCountEveryTickAndMaximaTheReadings() {
        start();
        // A tick before the first reading counts in the averages, not in the maxima.
        collector.updateData();
        rig.trainer.ride(30, 90, 200, 120);
        TrainerRig.settle();
        collector.updateData();
        rig.trainer.ride(36, 100, 300, 140);
        TrainerRig.settle();
        collector.updateData();

        HistoryModel ride = collector.getActiveSession();
        // The averages divide by all three ticks, counting the first as zero: cadence (0 + 90 +
        // 100) / 3, power (0 + 200 + 300) / 3, heart rate (0 + 120 + 140) / 3.
        assertEquals(190 / 3f, ride.getCadenceAve(), 0.01);
        assertEquals(100, ride.getCadenceMax(), 0);
        assertEquals(500 / 3f, ride.getPowerAve(), 0.01);
        assertEquals(300, ride.getPowerMax(), 0);
        assertEquals(260 / 3f, ride.getHearRateAve(), 0.01);
        assertEquals(140, ride.getHeartRateMax(), 0);
        // 36 is the speed from the second reading; the calories are tagged as computed from power,
        // since power readings came in.
        assertEquals(36, ride.getSpeedMax(), 0.01);
        assertEquals("(pwr)", ride.getCaloriesType());
        assertTrue(rig.events.contains(SessionDataCollector.IRCPowerDataNotification));
    }

    @Test
    public void withoutPowerTheSelectedTrainerEstimatesIt() {
        // Only smart trainers are left checked and saved before the ride starts.
        for (TrainerModel trainer : TrainerModel.allObjects()) {
            trainer.setChecked(trainer.isSmartTrainer());
            trainer.save();
        }
        start();
        // Level 10 is the resistance setting the expected 859 W below is worked out for.
        collector.setTrainerResistanceSetting(10);
        // Speed only, 36 km/h.
        rig.trainer.notify(FakeFtmsTrainer.INDOOR_BIKE_DATA, 0x00, 0x00, 0x10, 0x0E);
        TrainerRig.settle();
        collector.updateData();
        // As WhisperProTrainerTest works it out for the default rider and bike at level 10.
        assertEquals(859, collector.getActiveSession().getPowerMax(), 1);
    }
}
