/*
 * Checks WhisperProTrainer's power estimate from speed and level, and its mapping between app
 * levels and the trainer's 0 to 100 resistance scale. Shared app state is cleared before each test
 * by a reflective call to TestSupport.reset.
 */
package com.qualario.jetblackpro.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualario.jetblackpro.models.APGQualaRioTrainerPowerEquations;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.models.WhisperProTrainer;
import com.qualario.jetblackpro.utils.Units;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The smart trainer's power estimate from wheel speed and resistance level, and its levels.
 */
@RunWith(RobolectricTestRunner.class)
public class WhisperProTrainerTest {

    private final WhisperProTrainer trainer = new WhisperProTrainer();

    @Before
    public void setUp() throws Exception {
        // The class and method are found by name at run time, so a rename of either shows up only
        // when this test runs.
        ReflectionHelpers.callStaticMethod(Class.forName("com.qualario.jetblackpro.TestSupport"), "reset");
    }

    @Test
    public void powerFollowsSpeedLevelAndWeights() {
        // The default 80 kg rider on the default 12.5 kg MTB at 36 km/h: rolling resistance 0.005
        // plus the level's gradient, race-position drag in air at 25 °C and 100 m, 95 % drivetrain.
        assertEquals(287, trainer.powerFromSpeed(36, 0));
        // Level 10 adds its gradient to the rolling term, so the same 36 km/h gives 859 W instead
        // of 287 W.
        assertEquals(859, trainer.powerFromSpeed(36, 10));
        // Level 25 must give the same power as level 20, so the estimate stops rising above level
        // 20.
        assertEquals(trainer.powerFromSpeed(36, 20), trainer.powerFromSpeed(36, 25));
        // The speed is taken in the rider's unit.
        UserDefaults.getInstance().setUnit(Units.IRCUnitImperial);
        // 36 × 0.6213712 is 36 km/h expressed in mph. With the imperial unit set, that speed must
        // give the same 859 W as level 10 gave in metric.
        assertEquals(859, (int) APGQualaRioTrainerPowerEquations.powerForTrainer(
                APGQualaRioTrainerPowerEquations.APGQualaRioTrainerWhisperPro, 36 * 0.6213712f, 10));
    }

    @Test
    public void levelsMapOntoTrainerResistance() {
        // The expected values fit five units per level: 7 × 5 = 35, the top level gives 100, and
        // 47 maps back to 9 because 47 / 5 = 9.4 is truncated.
        assertEquals(35, trainer.convertToTrainerResistance(7));
        assertEquals(100, trainer.convertToTrainerResistance(WhisperProTrainer.MAX_RESISTANCE_LEVEL));
        assertEquals(9, trainer.convertFromTrainerResistance(47));
        assertEquals(20, trainer.convertFromTrainerResistance(100));
        // Resistance values from 0 to 100 inclusive are in range, and -1 and 101 are the nearest
        // values outside it.
        assertTrue(WhisperProTrainer.isResistanceOutOfRange(-1) && WhisperProTrainer.isResistanceOutOfRange(101));
        assertFalse(WhisperProTrainer.isResistanceOutOfRange(0) || WhisperProTrainer.isResistanceOutOfRange(100));
    }
}
