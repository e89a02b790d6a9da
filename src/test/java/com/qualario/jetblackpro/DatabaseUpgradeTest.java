/*
 * Checks that upgrading the database from schema version 1 to 5 adds each column and table exactly
 * once and leaves a working schema. The test first builds a current database and strips it back by
 * hand to a version 1 layout. It then reopens the database through TestSupport.db so the upgrade
 * steps run. Finally it inspects the schema through SQLite's catalog and saves rows through the
 * models that use the added columns.
 */
package com.qualario.jetblackpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualario.jetblackpro.models.FTPModel;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.TrainerModel;
import com.qualario.jetblackpro.models.achievement.AchievementDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    /**
     * The columns onUpgrade adds and the tables it creates on the way from version 1.
     */
    private static final String[][] ADDED_COLUMNS = {{"FitnessType", "titleZh"}, {"Session", "detailsZh"},
            {"Session", "shortDescriptionZh"}, {"Session", "titleZh"}, {"Trainer", "trainerOrder"},
            {"History", "type"}, {"FTP", "selected"}, {"Trainer", "sku"}, {"Session", "createdBy"}};
    /**
     * Dropped from the fresh database and then expected back exactly once each.
     */
    private static final String[] ADDED_TABLES = {"Achievement", "Bike", "Customer", "SessionSet", "Setting", "SettingGroup"};

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Returns the first column of the first row of a single-value query; try-with-resources closes
     * the cursor before returning.
     */
    private static int count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void upgradeFromVersionOneRunsEachAlterOnce() throws Exception {
        // Opening once creates the file at the current version; only its path is kept for the
        // manual edits below.
        String path = TestSupport.db().getWritableDatabase().getPath();
        TestSupport.reset();
        // Turn the fresh version 5 database back into a version 1 one.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        for (String[] column : ADDED_COLUMNS) {
            old.execSQL("ALTER TABLE " + column[0] + " DROP COLUMN " + column[1]);
        }
        for (String table : ADDED_TABLES) {
            old.execSQL("DROP TABLE " + table);
        }
        // With user_version set to 1, the next open through the helper runs every upgrade step
        // from version 1.
        old.setVersion(1);
        // Closed so that the helper can open the file again.
        old.close();

        SQLiteDatabase upgraded = TestSupport.db().getWritableDatabase();
        assertEquals(5, upgraded.getVersion());
        for (String[] column : ADDED_COLUMNS) {
            // Exactly one match is required: zero means a step was skipped, and adding the same
            // column twice would have made SQLite fail with a duplicate-column error.
            assertEquals(column[0] + "." + column[1], 1,
                    count(upgraded, "SELECT COUNT(*) FROM pragma_table_info(?) WHERE name = ?", column));
        }
        for (String table : ADDED_TABLES) {
            assertEquals(table, 1, count(upgraded, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", table));
        }

        // Saving through the models proves that the added columns can be written and read back,
        // not just that they exist.
        TrainerModel trainer = new TrainerModel();
        trainer.setName("Upgraded");
        trainer.setSku("S1SPORT");
        trainer.setTrainerOrder(3);
        assertTrue(trainer.save());
        assertEquals(3, TrainerModel.findTrainer("Upgraded", 0).getTrainerOrder());
        FTPModel ftp = FTPModel.newFTP();
        ftp.setSelected(true);
        assertTrue(ftp.save());
        assertEquals(ftp.getId(), FTPModel.findSelected().getId());
        HistoryModel history = new HistoryModel();
        history.setSegment();
        assertTrue(history.save());
        assertTrue(HistoryModel.get(history.getId()).isSegment());
        AchievementDb achievement = new AchievementDb();
        achievement.setType(AchievementDb.TYPE_FTP);
        assertTrue(achievement.save());

        // Opening the upgraded database again runs no upgrade step.
        TestSupport.reset();
        assertEquals(5, TestSupport.db().getWritableDatabase().getVersion());
        // The trainer saved earlier is still there after the reopen, so the second open did not
        // recreate the tables.
        assertEquals(1, TestSupport.db().getTrainerDao().countOf());
    }
}
