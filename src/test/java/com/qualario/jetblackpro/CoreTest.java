/*
 * Robolectric tests of shared utilities: the folders the application creates at start-up, date and
 * duration formatting, lenient number parsing, hex output, and a zip round trip through Compress
 * and Decompress. Each test builds its own inputs, and only the zip test writes files, inside a
 * per-test TemporaryFolder.
 */
package com.qualario.jetblackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.utils.sdcard.Compress;
import com.qualario.jetblackpro.utils.sdcard.Decompress;
import com.qualario.jetblackpro.utils.sdcard.FileManager;
import com.qualario.jetblackpro.utils.text.DateUtil;
import com.qualario.jetblackpro.utils.text.StringUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * JUnit creates this folder before every test and deletes it afterwards, so exported files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void applicationStartsAndMakesItsFolders() {
        // The application instance the code hands out must be the one Robolectric started.
        assertSame(RuntimeEnvironment.getApplication(), AppApplication.get());
        for (String path : new String[]{Key.FOLDER_ROOT_PATH, Key.FOLDER_DATA_PATH, Key.FOLDER_TEMP_PATH}) {
            assertTrue(path, new File(path).isDirectory());
        }
        assertEquals(Key.FOLDER_ROOT_PATH, FileManager.documentsDirectory());
    }

    @Test
    public void durationsAndDatesAreFormatted() {
        // 3,723,999 ms is 1 h 2 min 3.999 s; the fraction is dropped rather than rounded, giving
        // 01:02:03.
        assertEquals("01:02:03", DateUtil.IRC_timeFormatedStringWithTimeInterval(3723999L));
        // With the second argument 1, hours fold into minutes: 62 min 3 s prints as 62:03.
        assertEquals("62:03", DateUtil.IRC_timeFormatedStringWithTimeInterval(3723000L, 1));
        assertEquals("01:00", DateUtil.IRC_timeFormatedStringWithTimeInterval(60000L, 1));
        // This method takes seconds, not milliseconds: 125 s prints as 00:02:05.
        assertEquals("00:02:05", DateUtil.getIntervalTimeHHMMSS(125));

        // GregorianCalendar months are zero-based, hence the named constant instead of the number
        // 3.
        Date ride = new GregorianCalendar(2024, Calendar.MARCH, 9, 14, 5, 7).getTime();
        assertEquals("03/09/2024", DateUtil.convertMilisecondsToString(ride.getTime(), "MM/dd/yyyy"));
        assertEquals("2024-03-09 14:05:07", StringUtil.convertDateToString(ride, "yyyy-MM-dd HH:mm:ss"));
        assertEquals(ride, StringUtil.convertStringToDate("03/09/2024 14:05:07", "MM/dd/yyyy HH:mm:ss"));

        Date dob = new GregorianCalendar(2000, Calendar.MARCH, 10).getTime();
        // The birthday on 10 March falls one day after the ride on 9 March, so only 23 full years
        // count, not 24.
        assertEquals(23, DateUtil.dateDistance(dob, ride).years);
        // Swapping the arguments gives a negative count; the third argument true gives the same
        // size regardless of order.
        assertEquals(-23, DateUtil.dateDistance(ride, dob).years);
        assertEquals(23, DateUtil.dateDistance(ride, dob, true).years);

        Date now = new Date();
        // Together the two checks require beginningOfDay ≤ now ≤ endOfDay, inclusive at both ends.
        assertFalse(now.before(DateUtil.begginingOfDay()));
        assertFalse(now.after(DateUtil.endOfDay()));
    }

    @Test
    public void textIsReadAsNumbersAndBytesAsHex() {
        assertEquals(12, StringUtil.parseInteger(" 12 "));
        // Text that is not a whole integer parses to 0 instead of throwing, while surrounding
        // spaces are accepted, as the line above shows.
        assertEquals(0, StringUtil.parseInteger("6-7"));
        assertEquals(2.5f, StringUtil.parseFloat("2.5"), 0f);
        // Each byte prints as two uppercase hex digits, and 0xFF prints as FF rather than as a
        // negative number.
        assertEquals("0AFF", StringUtil.bytesToHexString(new byte[]{0x0A, (byte) 0xFF}));
    }

    @Test
    public void zipThenUnzipGivesTheFilesBack() throws IOException {
        File folder = temporaryFolder.newFolder("export");
        File json = write(FileManager.forceCreateNewFile(folder, "legs.json"), "{\"session\":{}}");
        File csv = write(FileManager.forceCreateNewFile(folder, "ride.csv"), "0,200\n1,210\n");
        File zip = FileManager.forceCreateNewFile(folder, "legs.jpk");
        assertNotNull(zip);

        // The files are read back below by their plain names under the output folder, so entries
        // must be stored without their source folder path.
        new Compress(new String[]{json.getAbsolutePath(), csv.getAbsolutePath()}, zip.getAbsolutePath()).zip();
        assertTrue(FileManager.getFileSize(zip.getAbsolutePath()) > 0);

        File out = temporaryFolder.newFolder("unzipped");
        new Decompress(zip.getAbsolutePath(), out.getAbsolutePath() + "/").unzip();
        assertEquals("{\"session\":{}}", FileManager.read(new File(out, "legs.json").getAbsolutePath()));
        assertEquals("0,200\n1,210\n", FileManager.read(new File(out, "ride.csv").getAbsolutePath()));
        // A file that does not exist reports size 0 instead of throwing.
        assertEquals(0, FileManager.getFileSize(new File(out, "missing.json").getAbsolutePath()));
    }

    /**
     * Writes the text as UTF-8, replacing any existing content, and the try-with-resources closes
     * the stream even when the write fails.
     */
    private static File write(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
