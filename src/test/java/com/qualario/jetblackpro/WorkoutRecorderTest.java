/*
 * Checks that WorkoutFileHandler writes one CSV row per sample with columns in a fixed order, and
 * that opening the file by path reads back equal samples. It also checks that with imperial units,
 * speed and distance are stored in metric and returned in imperial.
 */
package com.qualario.jetblackpro;

import static org.junit.Assert.assertEquals;

import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.uploadsession.WorkoutFileHandler;
import com.qualario.jetblackpro.uploadsession.WorkoutRecorder;
import com.qualario.jetblackpro.utils.Units;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkoutRecorderTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Only time, speed and distance vary between samples; cadence, power and heart rate are fixed,
     * so each row differs only in those three columns.
     */
    private static WorkoutRecorder sample(float time, float speed, float distance) {
        return new WorkoutRecorder.WorkoutRecorderBuilder().timeStamp(time).speed(speed).cadence(85)
                .power(210).distance(distance).heartRate(150).build();
    }

    @Test
    public void recorderWritesSixColumnRowsAndReadsThemBack() throws Exception {
        List<WorkoutRecorder> samples = Arrays.asList(sample(0.5f, 30, 0.01f), sample(1.5f, 31, 0.02f), sample(2.5f, 32, 0.03f));
        WorkoutFileHandler writer = WorkoutFileHandler.init();
        for (WorkoutRecorder entry : samples) {
            writer.addRecord(entry);
        }
        writer.finish();

        List<String> lines = Files.readAllLines(new File(writer.getFilePath()).toPath());
        // Each line's text must equal its sample's toString(), so the list texts match only when
        // rows and samples agree one for one.
        assertEquals(samples.toString(), lines.toString());
        // Columns are time, speed, cadence, power, distance, heart rate.
        assertEquals("0.5,30.0,85.0,210.0,0.01,150.0", lines.get(0));

        // Opening by path reads the file back into data.
        WorkoutFileHandler reader = WorkoutFileHandler.init(writer.getFilePath());
        assertEquals(samples.toString(), reader.data.toString());
        // The last sample's time of 2.5 s is reported as 2500 ms.
        assertEquals(2500, reader.getLastTimeMillisecond());
    }

    @Test
    public void imperialValuesAreStoredMetricAndReadBackImperial() throws Exception {
        // The unit is set before the writer exists, so every record is converted on write.
        UserDefaults.getInstance().setUnit(Units.IRCUnitImperial);
        WorkoutFileHandler writer = WorkoutFileHandler.init();
        writer.addRecord(sample(1, 20, 5));
        writer.finish();

        String[] stored = Files.readAllLines(new File(writer.getFilePath()).toPath()).get(0).split(",");
        // Column 1 holds speed and column 4 distance, each in metric.
        assertEquals(Units.convert(20, Units.IRCUnitImperial, Units.IRCUnitMetric, Units.IRCUnitTypeSpeed), Float.parseFloat(stored[1]), 1e-4);
        assertEquals(Units.convert(5, Units.IRCUnitImperial, Units.IRCUnitMetric, Units.IRCUnitTypeDistance), Float.parseFloat(stored[4]), 1e-4);

        WorkoutRecorder read = WorkoutFileHandler.init(writer.getFilePath()).data.get(0);
        // The looser tolerance allows for float error from converting metric to imperial and back.
        assertEquals(20, read.getSpeed(), 1e-3);
        assertEquals(5, read.getDistance(), 1e-3);
    }
}
