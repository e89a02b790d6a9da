/*
 * Opens the app's single SQLite database through OrmLite, builds its tables from the model
 * classes, migrates older files step by step, and hands out one cached Dao per model. Callers
 * reach it through getInstance, which keeps one shared helper, and then ask for a Dao. Each getter
 * builds its Dao on first use and reuses it until close clears them all. onCreate runs only for a
 * new database file and builds the full current schema. onUpgrade runs when the stored version is
 * below the one passed to the constructor and patches columns and tables in version order.
 */
package com.qualario.jetblackpro.databases.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.qualario.jetblackpro.models.AthleteModel;
import com.qualario.jetblackpro.models.BikeModel;
import com.qualario.jetblackpro.models.FTPModel;
import com.qualario.jetblackpro.models.FitnessHistoryModel;
import com.qualario.jetblackpro.models.FitnessTypeModel;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.PREModel;
import com.qualario.jetblackpro.models.RecoveryTestHistoryModel;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.SessionSetModel;
import com.qualario.jetblackpro.models.SongModel;
import com.qualario.jetblackpro.models.TrainerModel;
import com.qualario.jetblackpro.models.TypeModel;
import com.qualario.jetblackpro.models.ZoneModel;
import com.qualario.jetblackpro.models.achievement.AchievementDb;
import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.models.loopback.Setting;
import com.qualario.jetblackpro.models.loopback.SettingGroup;
import com.qualario.jetblackpro.utils.Log;

import java.sql.SQLException;

public class Connection extends OrmLiteSqliteOpenHelper {

    /**
     * This is the shared helper that getInstance returns. Once set it is never replaced, so any
     * context passed to a later getInstance call is ignored.
     */
    private static Connection instance;

    private Dao<AthleteModel, Integer> athleteDao = null;
    private Dao<BikeModel, Integer> bikeDao = null;
    private Dao<FitnessHistoryModel, Integer> fitnessHistoryDao = null;
    private Dao<FitnessTypeModel, Integer> fitnessTypeDao = null;
    private Dao<FTPModel, Integer> ftpDao = null;
    private Dao<HistoryModel, Integer> historyDao = null;
    private Dao<PREModel, Integer> preDao = null;
    private Dao<RecoveryTestHistoryModel, Integer> recoveryTestHistoryDao = null;
    private Dao<SessionModel, Integer> sessionDao = null;
    private Dao<TrainerModel, Integer> trainerDao = null;
    private Dao<TypeModel, Integer> typeDao = null;
    private Dao<ZoneModel, Integer> zoneDao = null;
    private Dao<SongModel, Integer> songDao = null;
    private Dao<SessionSetModel, Integer> sessionSetDao = null;
    private Dao<AchievementDb, Integer> achievementDao = null;
    private Dao<Customer, String> customerDao = null;
    private Dao<Setting, String> settingDao = null;
    private Dao<SettingGroup, String> settingGroupDao = null;

    /**
     * The file name and schema version 5 go to the SQLite open helper. Raising the version makes
     * an existing file run onUpgrade, with its stored version as oldVersion.
     */
    public Connection(Context context) {
        super(context, "QualaRioPro.db", null, 5);
    }

    /**
     * The helper is created on the first call only, so the context from that first call is the one
     * kept.
     */
    public static Connection getInstance(Context context) {
        if (instance == null) {
            instance = new Connection(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists leaves an existing table untouched, so running this list on a
            // partly built file does not fail on tables that are already there.
            TableUtils.createTableIfNotExists(connectionSource, AthleteModel.class);
            TableUtils.createTableIfNotExists(connectionSource, FitnessHistoryModel.class);
            TableUtils.createTableIfNotExists(connectionSource, FitnessTypeModel.class);
            TableUtils.createTableIfNotExists(connectionSource, FTPModel.class);
            TableUtils.createTableIfNotExists(connectionSource, HistoryModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PREModel.class);
            TableUtils.createTableIfNotExists(connectionSource, RecoveryTestHistoryModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SessionModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TrainerModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TypeModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ZoneModel.class);

            TableUtils.createTableIfNotExists(connectionSource, SongModel.class);
            TableUtils.createTableIfNotExists(connectionSource, BikeModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SessionSetModel.class);
            TableUtils.createTableIfNotExists(connectionSource, AchievementDb.class);

            TableUtils.createTableIfNotExists(connectionSource, Customer.class);
            TableUtils.createTableIfNotExists(connectionSource, Setting.class);
            TableUtils.createTableIfNotExists(connectionSource, SettingGroup.class);
        } catch (SQLException e) {
            // A failure on any table is logged and rethrown unchecked, because the overridden
            // method cannot declare SQLException.
            Log.e("Can't create database " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // These blocks are cumulative, not else-if. A file at version 2 skips this block and
            // runs the <3, <4 and <5 blocks, ending with every column that onCreate would have
            // made.
            if (oldVersion < 2) {
                // Each ALTER adds one column, because SQLite's ADD COLUMN takes a single column
                // per statement; that is why there are four separate statements.
                getFitnessTypeDao().executeRaw("ALTER TABLE FitnessType ADD COLUMN titleZh VARCHAR;");
                getSessionDao().executeRaw("ALTER TABLE Session ADD COLUMN detailsZh VARCHAR;");
                getSessionDao().executeRaw("ALTER TABLE Session ADD COLUMN shortDescriptionZh VARCHAR;");
                getSessionDao().executeRaw("ALTER TABLE Session ADD COLUMN titleZh VARCHAR;");
            }
            if (oldVersion < 3) {
                // Tables introduced in version 3 do not exist in older files, so they are created
                // here. On a new install onCreate has already made them and this block does not
                // run.
                TableUtils.createTableIfNotExists(connectionSource, AchievementDb.class);
                TableUtils.createTableIfNotExists(connectionSource, BikeModel.class);
                TableUtils.createTableIfNotExists(connectionSource, Customer.class);
                TableUtils.createTableIfNotExists(connectionSource, SessionSetModel.class);
                TableUtils.createTableIfNotExists(connectionSource, Setting.class);
                TableUtils.createTableIfNotExists(connectionSource, SettingGroup.class);

                getTrainerDao().executeRaw("ALTER TABLE Trainer ADD COLUMN trainerOrder INTEGER;");
                // executeRaw runs the given SQL as written, so the Trainer Dao can alter the
                // History and FTP tables too.
                getTrainerDao().executeRaw("ALTER TABLE History ADD COLUMN type INTEGER;");
                // DEFAULT 0 gives every existing FTP row a false selected value instead of NULL.
                getTrainerDao().executeRaw("ALTER TABLE FTP ADD COLUMN selected BOOLEAN DEFAULT 0;");
            }
            if (oldVersion < 4) {
                // This runs for any file older than version 4, including a file that the blocks
                // above have just brought forward in the same call.
                getTrainerDao().executeRaw("ALTER TABLE Trainer ADD COLUMN sku INTEGER;");
            }
            if (oldVersion < 5) {
                // Any further schema step needs a new block here, a higher version in the
                // constructor and the matching field in the model. All three are needed so that
                // new and upgraded files end with the same columns.
                getSessionDao().executeRaw("ALTER TABLE Session ADD COLUMN createdBy VARCHAR;");
            }
        } catch (SQLException e) {
            // Migration failures are rethrown unchecked; unlike onCreate, nothing is logged first.
            throw new RuntimeException(e);
        }
    }

    /**
     * Every getter follows this pattern. getDao is called only while the field is null, and the
     * same Dao is returned afterwards until close resets it. If getDao throws SQLException the
     * field stays null, so the next call tries again.
     */
    public Dao<AthleteModel, Integer> getAthleteDao() throws SQLException {
        if (athleteDao == null) {
            athleteDao = getDao(AthleteModel.class);
        }
        return athleteDao;
    }

    public Dao<BikeModel, Integer> getBikeDao() throws SQLException {
        if (bikeDao == null) {
            bikeDao = getDao(BikeModel.class);
        }
        return bikeDao;
    }

    public Dao<FitnessHistoryModel, Integer> getFitnessHistoryDao() throws SQLException {
        if (fitnessHistoryDao == null) {
            fitnessHistoryDao = getDao(FitnessHistoryModel.class);
        }
        return fitnessHistoryDao;
    }

    /**
     * onUpgrade also calls this, using the Dao only to run raw ALTER statements.
     */
    public Dao<FitnessTypeModel, Integer> getFitnessTypeDao() throws SQLException {
        if (fitnessTypeDao == null) {
            fitnessTypeDao = getDao(FitnessTypeModel.class);
        }
        return fitnessTypeDao;
    }

    public Dao<FTPModel, Integer> getFtpDao() throws SQLException {
        if (ftpDao == null) {
            ftpDao = getDao(FTPModel.class);
        }
        return ftpDao;
    }

    public Dao<HistoryModel, Integer> getHistoryDao() throws SQLException {
        if (historyDao == null) {
            historyDao = getDao(HistoryModel.class);
        }
        return historyDao;
    }

    public Dao<RecoveryTestHistoryModel, Integer> getRecoveryTestHistoryDao() throws SQLException {
        if (recoveryTestHistoryDao == null) {
            recoveryTestHistoryDao = getDao(RecoveryTestHistoryModel.class);
        }
        return recoveryTestHistoryDao;
    }

    /**
     * onUpgrade uses this Dao for the Session columns added in versions 2 and 5.
     */
    public Dao<SessionModel, Integer> getSessionDao() throws SQLException {
        if (sessionDao == null) {
            sessionDao = getDao(SessionModel.class);
        }
        return sessionDao;
    }

    /**
     * onUpgrade runs its version 3 and 4 statements through this Dao, including statements on
     * other tables.
     */
    public Dao<TrainerModel, Integer> getTrainerDao() throws SQLException {
        if (trainerDao == null) {
            trainerDao = getDao(TrainerModel.class);
        }
        return trainerDao;
    }

    public Dao<PREModel, Integer> getPreDao() throws SQLException {
        if (preDao == null) {
            preDao = getDao(PREModel.class);
        }
        return preDao;
    }

    public Dao<TypeModel, Integer> getTypeDao() throws SQLException {
        if (typeDao == null) {
            typeDao = getDao(TypeModel.class);
        }
        return typeDao;
    }

    public Dao<ZoneModel, Integer> getZoneDao() throws SQLException {
        if (zoneDao == null) {
            zoneDao = getDao(ZoneModel.class);
        }
        return zoneDao;
    }

    public Dao<SongModel, Integer> getSongDao() throws SQLException {
        if (songDao == null) {
            songDao = getDao(SongModel.class);
        }
        return songDao;
    }

    public Dao<SessionSetModel, Integer> getSessionSetDao() throws SQLException {
        if (sessionSetDao == null) {
            sessionSetDao = getDao(SessionSetModel.class);
        }
        return sessionSetDao;
    }

    public Dao<AchievementDb, Integer> getAchievementDao() throws SQLException {
        if (achievementDao == null) {
            achievementDao = getDao(AchievementDb.class);
        }
        return achievementDao;
    }

    /**
     * Customer, Setting and SettingGroup use String ids, unlike the Integer ids of the other
     * models.
     */
    public Dao<Customer, String> getCustomerDao() throws SQLException {
        if (customerDao == null) {
            customerDao = getDao(Customer.class);
        }
        return customerDao;
    }

    public Dao<Setting, String> getSettingDao() throws SQLException {
        if (settingDao == null) {
            settingDao = getDao(Setting.class);
        }
        return settingDao;
    }

    public Dao<SettingGroup, String> getSettingGroupDao() throws SQLException {
        if (settingGroupDao == null) {
            settingGroupDao = getDao(SettingGroup.class);
        }
        return settingGroupDao;
    }

    @Override
    public void close() {
        // The parent closes the connection source first. The Dao fields are then cleared so that a
        // getter called later builds a new Dao instead of reusing the old one. The static instance
        // is not reset, so getInstance still returns this object.
        super.close();

        athleteDao = null;
        fitnessHistoryDao = null;
        fitnessTypeDao = null;
        ftpDao = null;
        historyDao = null;
        preDao = null;
        recoveryTestHistoryDao = null;
        sessionDao = null;
        trainerDao = null;
        typeDao = null;
        zoneDao = null;
        songDao = null;
        bikeDao = null;
        sessionSetDao = null;
        achievementDao = null;
        customerDao = null;
        settingDao = null;
        settingGroupDao = null;
    }
}
