/*
 * End-to-end checks of history export. A 300-second ride recorded by TestSupport is written as
 * FIT, PWX and a zipped CSV by HistoryFileGenerator. Each output is then parsed with an
 * independent reader and compared with the source. Setup saves an athlete and a titled history
 * pointing at the recorded CSV. The export helper calls one generator method, lets pending work
 * run with TestSupport.idle, and collects the file passed to the callback. The title drives the
 * file and entry names, and the recorded ride profile fixes the sample values that are asserted.
 */
package com.qualario.jetblackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgNum;
import com.garmin.fit.RecordMesg;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.models.AthleteModel;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.onlineservice.file.HistoryFileGenerator;
import com.qualario.jetblackpro.onlineservice.file.OnGenerate;
import com.qualario.jetblackpro.uploadsession.WorkoutFileHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class HistoryExportTest {
    /**
     * Ride length in seconds; the exports hold one sample per second including both ends, hence
     * SECONDS + 1 records.
     */
    private static final int SECONDS = 300;

    private HistoryModel history;
    private String csvPath;
    private final HistoryFileGenerator generator = new HistoryFileGenerator();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        AthleteModel athlete = AthleteModel.findOrCreateAthlete();
        athlete.setName("Rider");
        athlete.setDob(new Date(0));
        athlete.setSex(1);
        athlete.setWeight(70);
        // AthleteModel.save signals success with null, unlike HistoryModel.save, which returns
        // true.
        assertNull(athlete.save());
        csvPath = TestSupport.recordRide(SECONDS);
        history = new HistoryModel();
        history.setTitle("Evening Ride");
        history.setDate(new Date());
        history.setTime(SECONDS * 1000f);
        history.setWorkoutFile(csvPath);
        assertTrue(history.save());
    }

    private File export(String type) {
        // A one-element array lets the anonymous callback hand back a result that this method
        // reads afterwards.
        final File[] result = new File[1];
        OnGenerate onGenerate = new OnGenerate() {
            @Override
            public void onGenerateSuccess(File file) {
                result[0] = file;
            }

            @Override
            public void onGenerateFailure() {
                fail(type + " export failed");
            }
        };
        String name = generator.genStandardFileName(history, type);
        if (type.equals("fit")) {
            generator.generateFITFile(name, csvPath, history, onGenerate);
        } else if (type.equals("pwx")) {
            generator.generatePWXFile(name, csvPath, history, onGenerate);
        } else {
            generator.generateZIPFile(name, csvPath, history, onGenerate);
        }
        // Lets queued work finish so the callback has run before result[0] is checked.
        TestSupport.idle();
        assertNotNull(result[0]);
        // The generated name starts with the title in lower case with spaces replaced by
        // underscores.
        assertTrue(result[0].getName().startsWith("evening_ride_"));
        return result[0];
    }

    @Test
    public void fitFileHoldsEveryRecord() throws Exception {
        File fit = export("fit");
        try (InputStream in = new FileInputStream(fit)) {
            // The integrity check reads the stream, so decoding opens a fresh one.
            assertTrue(new Decode().checkFileIntegrity(in));
        }
        final List<RecordMesg> records = new ArrayList<>();
        try (InputStream in = new FileInputStream(fit)) {
            new Decode().read(in, mesg -> {
                // Only record messages are collected; all other message types in the file are
                // skipped.
                if (mesg.getNum() == MesgNum.RECORD) {
                    records.add(new RecordMesg(mesg));
                }
            });
        }
        assertEquals(SECONDS + 1, records.size());
        // Index 125 is second 125 of the ride, which falls inside the 400 W part of the recorded
        // profile.
        assertEquals(400, records.get(125).getPower().intValue());
        assertEquals(140, records.get(0).getHeartRate().intValue());
    }

    @Test
    public void pwxFileHoldsEverySample() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName and for the wildcard-namespace lookups
        // below.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(export("pwx"));
        assertEquals("pwx", document.getDocumentElement().getLocalName());
        NodeList samples = document.getElementsByTagNameNS("*", "sample");
        assertEquals(SECONDS + 1, samples.getLength());
        assertEquals("Evening Ride", document.getElementsByTagNameNS("*", "cmt").item(0).getTextContent());
        Element sample = (Element) samples.item(100);
        // Sample 100 falls in the 300 W part of the profile.
        assertEquals("300", sample.getElementsByTagNameNS("*", "pwr").item(0).getTextContent());
    }

    @Test
    public void pwxFileKeepsATitleWithAnAmpersand() throws Exception {
        history.setTitle("Evening Ride & Climb");
        // A raw ampersand would make the parse fail, so a successful parse with the full title
        // shows the exporter escaped it.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(export("pwx"));
        assertEquals("Evening Ride & Climb", document.getElementsByTagName("cmt").item(0).getTextContent());
    }

    @Test
    public void zipHoldsTheCsvWithHeader() throws Exception {
        try (ZipFile zip = new ZipFile(export("zip"))) {
            // Inside the zip, the CSV entry keeps the title's case with an underscore, unlike the
            // lower-case archive name.
            ZipEntry entry = zip.getEntry("Evening_Ride.csv");
            assertNotNull(entry);
            BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry)));
            // The first line must be the header; the remaining rows must match what
            // WorkoutFileHandler reads from the source CSV.
            assertEquals(WorkoutFileHandler.createHeader(), reader.readLine());
            List<String> rows = new ArrayList<>();
            for (String line; (line = reader.readLine()) != null; ) {
                rows.add(line);
            }
            // Compares the toString forms of both row lists, so both order and content must match.
            assertEquals(WorkoutFileHandler.init(csvPath).data.toString(), rows.toString());
        }
    }

    @Test
    public void csvWithHeaderReadsBack() throws Exception {
        export("zip");
        // The zip export also leaves the CSV in the workout folder; reading it back must skip the
        // header and give the same rows as the source.
        String exported = new File(Key.FOLDER_WORKOUT_PATH, "Evening_Ride.csv").getPath();
        assertEquals(WorkoutFileHandler.init(csvPath).data.toString(), WorkoutFileHandler.init(exported).data.toString());
    }
}
