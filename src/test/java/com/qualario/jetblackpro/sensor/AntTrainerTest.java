/*
 * Drives an ANT fitness trainer through AntConnector from discovery to disconnect. Discovery hands
 * one AntFitnessSensorModel to the RecordingListener. Connecting that model lets an FEControlANT
 * set resistance, and the trainer's data pages then fill the model's readings. Disconnecting
 * records the last two state strings and makes any later resistance request fail. The connector
 * reports back through the main looper, so each call is followed by idling that looper before its
 * outcome is checked.
 */
package com.qualario.jetblackpro.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.utils.sensor.connector.AntConnector;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControlANT;
import com.qualario.jetblackpro.utils.sensor.model.AntFitnessSensorModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AntTrainerTest {

    @Test
    public void foundTrainerConnectsTakesResistanceAndDisconnects() {
        Application app = RuntimeEnvironment.getApplication();
        RecordingListener listener = new RecordingListener();
        AntConnector connector = new AntConnector(app, listener);
        // Discovery has to be on before anything is reported; exactly one sensor is expected, so
        // index 0 is the trainer.
        connector.enableDiscovery();
        idle();
        assertEquals(1, listener.discovered.size());
        AntFitnessSensorModel trainer = (AntFitnessSensorModel) listener.discovered.get(0);

        connector.connectSensor(trainer);
        idle();
        assertTrue(trainer.isConnected());
        // The control wraps the connected model, and its outcome goes to the listener: onSuccess
        // adds the requested level, 40, to results.
        FEControlANT control = new FEControlANT(trainer);
        control.setResistance(40, listener);
        idle();
        assertEquals(Arrays.asList(40), listener.results);
        // Unlike idle(), idleFor moves the looper clock one second, so the trainer's timed data
        // pages get delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The trainer's data pages reach the model through the trainer subscription.
        assertEquals(90, trainer.getCadence());
        assertTrue(trainer.hasPower() && trainer.getPower() > 0);

        connector.disconnectSensor(trainer);
        idle();
        // Four strings in order: connecting and connected come from connectSensor, disconnecting
        // and disconnected from disconnectSensor.
        assertEquals(Arrays.asList(app.getString(R.string.connecting), app.getString(R.string.connected),
                app.getString(R.string.disconnecting), app.getString(R.string.disconnected)), listener.states);
        // There is no idle before the check, so the failure is reported at once; results then
        // holds the earlier 40 followed by REQUEST_FAILED_TO_BE_SENT.
        control.setResistance(50, listener);
        assertEquals(Arrays.asList(40, FEControl.ERROR_SEND.REQUEST_FAILED_TO_BE_SENT), listener.results);
    }

    /**
     * Runs only the main-looper tasks already due, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
