/*
 * Checks the bundled data that TestSupport.preload loads into a reset database. The preload must
 * broadcast only ACTION_PRELOAD_COMPLETED and leave 8 session types, 6 fitness types, 7 trainers
 * and 5 sessions. The lookups the app relies on must find their rows: the FTP test type, free
 * riding, rest heart rate, the smart trainer, the ERG and resistance free-ride sessions, the
 * fitness test and the first road session.
 */
package com.qualario.jetblackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.models.FitnessTypeModel;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.TrainerModel;
import com.qualario.jetblackpro.models.TypeModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreloadTest {

    @Before
    public void setUp() throws Exception {
        // Reset before each run so the counts below start from an empty state.
        TestSupport.reset();
    }

    @Test
    public void preloadSeedsTypesFitnessTypesTrainersAndSessions() throws Exception {
        assertEquals(Collections.singletonList(Key.ACTION_PRELOAD_COMPLETED), TestSupport.preload());

        assertEquals(8, TestSupport.db().getTypeDao().countOf());
        assertTrue(TypeModel.findTypeForSessionType(TypeModel.SessionTypeTest).getFtpTest());
        assertEquals("Free Riding", TypeModel.findTypeForSessionType(TypeModel.SessionTypeFree).getTitle());

        assertEquals(6, FitnessTypeModel.findAll().size());
        assertEquals("Rest Heart Rate",
                FitnessTypeModel.findTypeForFitnessType(FitnessTypeModel.IRCFitnessTypeRestHeartRate).getTitleEn());

        List<TrainerModel> trainers = TrainerModel.allObjects();
        assertEquals(7, trainers.size());
        // allObjects must return the trainers ordered by equation type, 0 through 6, with the
        // smart trainer last.
        for (int i = 0; i < trainers.size(); i++) {
            assertEquals(i, trainers.get(i).getEquationType());
        }
        assertTrue(trainers.get(6).isSmartTrainer());
        assertEquals(TrainerModel.TYPE_SMART, trainers.get(6).getType());

        assertNotNull(SessionModel.findERGFreeRidingSession());
        assertNotNull(SessionModel.findResistanceFreeRidingSession());
        assertNotNull(SessionModel.findFitnessTest());
        // The first session listed for the Road type must be Hill Climb.
        assertEquals("Hill Climb", SessionModel.getSessionsWithType(TypeModel.SessionTypeRoad).get(0).getTitle());
        assertEquals(5, TestSupport.db().getSessionDao().countOf());
    }
}
