/*
 * Round-trips a custom ERG session through the .jpk export and import, and checks that the import
 * adds a separate copy matching the original. The test saves an ERG custom type, a session and
 * three sets (warm-up, one main set, warm-down), then updates the session's length from those
 * sets. It exports with SessionFileGenerator and imports the resulting file with
 * SessionFileImport. Both report through callbacks, so after each call the main looper is drained
 * with TestSupport.idle() before the outcome is checked. The copy is then located in the database
 * by title and compared with the original field by field.
 */
package com.qualario.jetblackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SessionSetModel;
import com.qualario.jetblackpro.models.TypeModel;
import com.qualario.jetblackpro.onlineservice.file.OnGenerate;
import com.qualario.jetblackpro.onlineservice.file.OnImportSession;
import com.qualario.jetblackpro.onlineservice.file.SessionFileGenerator;
import com.qualario.jetblackpro.onlineservice.file.SessionFileImport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionFileTest {

    @Before
    public void setUp() throws Exception {
        // Static singletons survive between Robolectric tests, so every test starts by dropping
        // them and pointing the FileProvider at this run's folder.
        TestSupport.reset();
    }

    @Test
    public void customSessionExportedAsJpkImportsAsTheSameSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The type is saved before the session so the import has a stored ERG custom type to link
        // to; the copy's type id is checked against it further down.
        TypeModel ergType = new TypeModel();
        ergType.setTitle("ERG");
        ergType.setType(TypeModel.SessionTypeERGCustom);
        assertTrue(ergType.save());

        SessionModel session = SessionModel.makeCustomSession(TypeModel.SessionTypeERGCustom);
        session.setTitle("Threshold Blocks");
        assertTrue(session.save());
        // The sets are made in the order warm-up, main, warm-down, and each is tied to the session
        // before it is saved so it is stored under the session's id.
        for (SessionSetModel set : new SessionSetModel[]{
                SessionSetModel.makeWarmUpModel(TypeModel.SessionTypeERGCustom, context),
                SessionSetModel.makeSetDefault(TypeModel.SessionTypeERGCustom, context),
                SessionSetModel.makeWarmDownModel(TypeModel.SessionTypeERGCustom, context)}) {
            set.setSessionModel(session);
            assertTrue(set.save());
        }
        // The length is derived from the three saved sets, which is why it runs only after the
        // loop; the copy's length must equal it.
        session.updateLengthFromSet();

        // A one-element array lets the anonymous callback hand its result back, because it can
        // only capture effectively final locals.
        final File[] exported = new File[1];
        new SessionFileGenerator().generateZipFile(session, new OnGenerate() {
            @Override
            public void onGenerateSuccess(File file) {
                exported[0] = file;
            }

            @Override
            public void onGenerateFailure() {
                fail("export failed");
            }
        });
        // The export reports on the main thread, so the callback has not run until the looper is
        // drained here.
        TestSupport.idle();
        assertNotNull(exported[0]);
        assertEquals("Threshold Blocks.jpk", exported[0].getName());

        // The value starts as a non-null sentinel, so the assertNull below also fails when neither
        // callback ran; success clears it, and an error stores its message.
        final String[] importError = {"not finished"};
        new SessionFileImport().importZipFile(exported[0], new OnImportSession() {
            @Override
            public void onImportSuccess() {
                importError[0] = null;
            }

            @Override
            public void onImportError(String error) {
                importError[0] = error;
            }
        });
        TestSupport.idle();
        assertNull(importError[0]);

        // The import adds a second session with the same title instead of overwriting the first,
        // so exactly two rows must come back.
        List<SessionModel> sameTitle = TestSupport.db().getSessionDao().queryForEq("title", "Threshold Blocks");
        assertEquals(2, sameTitle.size());
        // The original's id picks out the copy, so the test does not depend on the order
        // queryForEq returns.
        SessionModel copy = sameTitle.get(0).getId() == session.getId() ? sameTitle.get(1) : sameTitle.get(0);
        assertNotEquals(session.getId(), copy.getId());
        assertTrue(copy.isERGCustom());
        assertEquals(ergType.getId(), copy.getSessionType().getId());
        assertEquals(session.getLength(), copy.getLength());

        assertSameSet(SessionSetModel.findWarmUpModel(session.getId()), SessionSetModel.findWarmUpModel(copy.getId()));
        assertSameSet(SessionSetModel.findWarmDownModel(session.getId()), SessionSetModel.findWarmDownModel(copy.getId()));
        List<SessionSetModel> sets = SessionSetModel.findListSessionSetModel(session.getId());
        List<SessionSetModel> copySets = SessionSetModel.findListSessionSetModel(copy.getId());
        // Only one main set was saved, so the copy must have exactly one, and the index-0
        // comparison below is valid.
        assertEquals(1, copySets.size());
        assertSameSet(sets.get(0), copySets.get(0));
    }

    /**
     * Compares what the export must carry over (name, type, count, times and target powers) and
     * leaves out ids and session links, which differ between the original and the copy; a null
     * actual fails, while a null expected throws NullPointerException.
     */
    private static void assertSameSet(SessionSetModel expected, SessionSetModel actual) {
        assertNotNull(actual);
        assertEquals(expected.getName(), actual.getName());
        assertEquals(expected.getType(), actual.getType());
        assertEquals(expected.getCount(), actual.getCount());
        assertEquals(expected.getSetTime(), actual.getSetTime());
        assertEquals(expected.getRestTime(), actual.getRestTime());
        assertEquals(expected.getSetTargetPower(), actual.getSetTargetPower());
        assertEquals(expected.getRestTargetPower(), actual.getRestTargetPower());
    }
}
