/*
 * Tests the fitness-test arithmetic and the FTP, zone and PRE models that persist training data.
 * FitnessTestCalculation is checked as pure arithmetic. The FTPModel, ZoneModel and PREModel tests
 * save rows and read them back, so they rely on the fresh state TestSupport.reset gives each test.
 */
package com.qualario.jetblackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualario.jetblackpro.models.FTPModel;
import com.qualario.jetblackpro.models.FitnessTestCalculation;
import com.qualario.jetblackpro.models.FitnessZone.TypeFitnessZone;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.PREModel;
import com.qualario.jetblackpro.models.ZoneModel;
import com.qualario.jetblackpro.models.achievement.AchievementDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FitnessCalculationTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void fitnessTestGivesFtpAndZones() {
        // FTP is 93 % of the test's average power, so 200 W gives 186; a negative average gives 0
        // instead of a negative FTP.
        assertEquals(186, FitnessTestCalculation.calculateFTPFromAvePower(200), 1e-3);
        assertEquals(0, FitnessTestCalculation.calculateFTPFromAvePower(-5), 0);

        FitnessTestCalculation calculation = new FitnessTestCalculation();
        // A new calculation is not valid until calculateZones has run.
        assertFalse(calculation.isValidFitness());
        calculation.calculateZones(200, 160);
        assertTrue(calculation.isValidFitness());
        assertEquals(186, calculation.getFtp(), 1e-3);
        // The first zone ends one watt below 55 % of FTP: 186 × 0.55 − 1 = 101.3 W.
        assertEquals(186 * 0.55f - 1, calculation.getZones().get(0).getWattsTo(), 1e-3);
        // For an FTP of 186, 150 W falls in the tempo zone, while 1000 W, beyond every bound set
        // from that FTP, still lands in a zone (VV02).
        assertEquals(TypeFitnessZone.FITNESS_TEST_ZONE_TEMPO, calculation.findZoneContainingPower(150).getType());
        assertEquals(TypeFitnessZone.FITNESS_TEST_ZONE_VV02, calculation.findZoneContainingPower(1000).getType());
        // Heart-rate zones come from the 160 passed to calculateZones: 100 lands in recovery, and
        // 160 itself in the aerobic-threshold zone.
        assertEquals(TypeFitnessZone.FITNESS_TEST_ZONE_RECOVERY, calculation.findZoneContainingHeartRate(100).getType());
        assertEquals(TypeFitnessZone.FITNESS_TEST_ZONE_AEROBIC_THRESHOLD, calculation.findZoneContainingHeartRate(160).getType());
        // The model keeps the raw average of 200, not the derived FTP of 186.
        assertEquals(200, calculation.createFTPModel().getAvePower(), 0);
        assertEquals("200", calculation.getLastAvePowerStr());
    }

    @Test
    public void ftpAveragesAndSelection() {
        FTPModel running = FTPModel.newFTP();
        // The 20-minute updates keep running means: heart rate (150 + 160) / 2 = 155 and power
        // (200 + 220) / 2 = 210; the 5-minute call sets only the 5-minute power.
        running.updateFTPFor20Min(150, 200);
        running.updateFTPFor20Min(160, 220);
        running.updateFTPFor5Min(170, 300);
        assertEquals(210, running.getAvePower(), 1e-3);
        assertEquals(155, running.getAveHR(), 1e-3);
        assertEquals(300, running.getAve5Power(), 1e-3);

        FTPModel low = FTPModel.newFTP();
        low.setAvePower(200);
        assertTrue(low.save());
        FTPModel high = FTPModel.newFTP();
        high.setAvePower(250);
        assertTrue(high.save());
        // With no FTP selected, the one with the highest average power is chosen: 250 over 200.
        FTPModel.selectIfNoFtpChosen();
        assertEquals(high.getId(), FTPModel.findSelected().getId());

        FTPModel best = FTPModel.newFTP();
        best.setAvePower(300);
        // Saving also updates the FTP achievement, to 93 % of 300 = 279.
        assertTrue(best.saveAndUpdateAchievement());
        // 300 beats the selected 250, so the selection moves to this model.
        best.selectIfHighestAvePower();
        assertEquals(best.getId(), FTPModel.findSelected().getId());
        assertEquals(279, AchievementDb.findByType(AchievementDb.TYPE_FTP).getValue(), 1e-3);
        assertFalse(best.needToDoAFitnessTest());
    }

    @Test
    public void newHistoryTracksTimeInZonesAndPre() {
        HistoryModel history = HistoryModel.newHistory();
        // newHistory also makes the new history the active session.
        assertEquals(history.getId(), HistoryModel.getActiveSession().getId());

        List<ZoneModel> powerZones = ZoneModel.queryZones(history, ZoneModel.IRCZoneCategoryPower);
        // A new history gets six power zones, out of twelve zones in all.
        assertEquals(6, powerZones.size());
        assertEquals(12, ZoneModel.queryZones(history).size());
        ZoneModel zone = powerZones.get(2);
        // Two updates of 1 each, at 200 and 220, average to 210 with a time in zone of 2.
        zone.updateZoneForPower(200, 1);
        zone.updateZoneForPower(220, 1);
        // Queries again so the assertions check what was stored, not the in-memory object.
        for (ZoneModel stored : ZoneModel.queryZones(history, ZoneModel.IRCZoneCategoryPower)) {
            if (stored.getId() == zone.getId()) {
                assertEquals(210, stored.getPowerAve(), 1e-3);
                assertEquals(2, stored.getTimeInZone(), 1e-3);
            }
        }

        List<PREModel> pres = PREModel.queryPREs(history);
        assertEquals(10, pres.size());
        pres.get(3).updateTimeInPRE(5);
        // Time in a single PRE does not count as multiple PRE data; adding time to a second PRE
        // makes the check true.
        assertFalse(PREModel.haveMultiplePREData(PREModel.queryPREs(history)));
        pres.get(7).updateTimeInPRE(2.5f);
        assertTrue(PREModel.haveMultiplePREData(PREModel.queryPREs(history)));
        assertEquals(10, PREModel.presForHistory(history).size());
    }
}
