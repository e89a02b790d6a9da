/*
 * Loads reference data into the local database on a background worker: intents are handled one at
 * a time, in the order they were queued. Each static starter queues an intent carrying an action
 * and a last-preload flag. onHandleIntent picks the handler for that action. The handler builds an
 * anonymous S3MergeData adapter for one model type, with callbacks to read the incoming list, read
 * the stored list, match, merge and persist. It hands that adapter to MergeTask for bundled raw
 * resources, or to S3MergeRemoteAndLocalData for a named remote file. A failed step logs an
 * analytics event and broadcasts failure; a successful step broadcasts completion only when its
 * intent was flagged as the last preload.
 */
package com.qualario.jetblackpro.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.apis.amazon.MergeTask;
import com.qualario.jetblackpro.apis.amazon.S3ClientManager;
import com.qualario.jetblackpro.apis.amazon.S3MergeRemoteAndLocalData;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.models.FitnessTypeModel;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.models.TrainerModel;
import com.qualario.jetblackpro.models.TypeModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AppIntentService extends IntentService {

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Intent extra key for the last-preload flag. It is read with a default of false, so an intent
     * without it never triggers the completion broadcast.
     */
    private static final String EXTRA_IS_LAST_PRELOAD = "is_load_preload";

    public AppIntentService() {
        super("AppIntentService");
    }

    /**
     * These four actions read their data from bundled raw resources, with no file name extra.
     */
    public static final String ACTION_PRELOAD_TYPE_DATA = "com.indoorroadcycling.cyclecoach.services.action.PRELOAD_TYPE_DATA";
    public static final String ACTION_PRELOAD_FITNESS_DATA = "com.indoorroadcycling.cyclecoach.services.action.PRELOAD_FITNESS_DATA";
    public static final String ACTION_PRELOAD_TRAINER_DATA = "com.indoorroadcycling.cyclecoach.services.action.PRELOAD_TRAINER_DATA";
    public static final String ACTION_PRELOAD_SESSION_DATA = "com.indoorroadcycling.cyclecoach.services.action.PRELOAD_SESSION_DATA";

    /**
     * Download actions also carry EXTRA_FILE_NAME, which each download handler returns as the
     * remote file name.
     */
    public static final String ACTION_DOWNLOAD_TRAINER_DATA = "com.indoorroadcycling.cyclecoach.services.action.DOWNLOAD_TRAINER_DATA";
    public static final String ACTION_DOWNLOAD_SESSION_DATA = "com.indoorroadcycling.cyclecoach.services.action.DOWNLOAD_SESSION_DATA";

    public static final String EXTRA_FILE_NAME = "com.indoorroadcycling.cyclecoach.services.extra.FILE_NAME";

    /**
     * Each starter only queues an intent, and the service works through the queue serially.
     * Preloads started one after another therefore run in that order, and only the last one should
     * pass isLastPreload true.
     */
    public static void startActionPreLoadTypeData(Context context, boolean isLastPreload) {
        Intent intent = new Intent(context, AppIntentService.class);
        intent.setAction(ACTION_PRELOAD_TYPE_DATA);
        intent.putExtra(EXTRA_IS_LAST_PRELOAD, isLastPreload);
        context.startService(intent);
    }

    public static void startActionPreLoadFitnessTypeData(Context context, boolean isLastPreload) {
        Intent intent = new Intent(context, AppIntentService.class);
        intent.setAction(ACTION_PRELOAD_FITNESS_DATA);
        intent.putExtra(EXTRA_IS_LAST_PRELOAD, isLastPreload);
        context.startService(intent);
    }

    public static void startActionPreLoadTrainerData(Context context, boolean isLastPreload) {
        Intent intent = new Intent(context, AppIntentService.class);
        intent.setAction(ACTION_PRELOAD_TRAINER_DATA);
        intent.putExtra(EXTRA_IS_LAST_PRELOAD, isLastPreload);
        context.startService(intent);
    }

    public static void startActionPreLoadSessionData(Context context, boolean isLastPreload) {
        Intent intent = new Intent(context, AppIntentService.class);
        intent.setAction(ACTION_PRELOAD_SESSION_DATA);
        intent.putExtra(EXTRA_IS_LAST_PRELOAD, isLastPreload);
        context.startService(intent);
    }

    public static void startActionDownloadTrainerData(Context context, String fileName, boolean isLastPreload) {
        Intent intent = new Intent(context, AppIntentService.class);
        intent.setAction(ACTION_DOWNLOAD_TRAINER_DATA);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_IS_LAST_PRELOAD, isLastPreload);
        context.startService(intent);
    }

    public static void startActionDownloadSessionData(Context context, String fileName, boolean isLastPreload) {
        Intent intent = new Intent(context, AppIntentService.class);
        intent.setAction(ACTION_DOWNLOAD_SESSION_DATA);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_IS_LAST_PRELOAD, isLastPreload);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is nothing to dispatch, and no broadcast is sent.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // success starts false, so an action matching none of the branches skips the analytics log
        // but still ends in the failure broadcast.
        boolean success = false;
        boolean isLastPreload = intent.getBooleanExtra(EXTRA_IS_LAST_PRELOAD, false);
        if (ACTION_PRELOAD_FITNESS_DATA.equals(action)) {
            success = handleActionPreloadFitnessTypeData(R.raw.preloaded_fitness_types);
            if (!success) {
                logLoadDataFailed("ACTION_PRELOAD_FITNESS_DATA");
            }
        } else if (ACTION_PRELOAD_TYPE_DATA.equals(action)) {
            success = handleActionPreloadTypeData(R.raw.preloaded_types);
            if (!success) {
                logLoadDataFailed("ACTION_PRELOAD_TYPE_DATA");
            }
        } else if (ACTION_PRELOAD_TRAINER_DATA.equals(action)) {
            success = handleActionPreloadTrainerData(R.raw.preloaded_trainers);
            if (!success) {
                logLoadDataFailed("ACTION_PRELOAD_TRAINER_DATA");
            }
        } else if (ACTION_PRELOAD_SESSION_DATA.equals(action)) {
            success = handleActionPreloadSessionData(R.raw.preloaded_sessions);
            if (!success) {
                logLoadDataFailed("ACTION_PRELOAD_SESSION_DATA");
            }
        } else if (ACTION_DOWNLOAD_TRAINER_DATA.equals(action)) {
            // The same singleton client manager is fetched for each download intent and passed to
            // the handler.
            S3ClientManager manager = S3ClientManager.getInstance();
            // The file name is passed on unchanged, even when the extra is absent and this is
            // null.
            final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            success = handleActionDownloadTrainerData(manager, fileName);
            if (!success) {
                logLoadDataFailed("ACTION_DOWNLOAD_TRAINER_DATA");
            }
        } else if (ACTION_DOWNLOAD_SESSION_DATA.equals(action)) {
            S3ClientManager manager = S3ClientManager.getInstance();
            final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            success = handleActionDownloadSessionData(manager, fileName);
            if (!success) {
                logLoadDataFailed("ACTION_DOWNLOAD_SESSION_DATA");
            }
        }
        // Failure returns before the last-preload check, so a failed final step broadcasts only
        // the failure and never the completion.
        if (!success) {
            notifyPreloadFailure();
            return;
        }
        // Example: three preloads are queued with flags false, false, true. Only a successful
        // third step broadcasts completion. If the first fails, it broadcasts failure, but the
        // second and third still run because each was queued on its own.
        if (isLastPreload) {
            notifyPreloadSuccess();
        }
    }

    /**
     * Merges the type list parsed from raw resource rawId with the TypeModel rows already stored.
     * It returns whatever MergeTask.merge reports.
     */
    public boolean handleActionPreloadTypeData(final int rawId) {

        S3MergeRemoteAndLocalData.S3MergeData<TypeModel> mergeData = new S3MergeRemoteAndLocalData.S3MergeData<TypeModel>() {
            @Override
            public String getRemoteFileName() {
                // Both file callbacks return null here because parseRemoteData reads the raw
                // resource directly.
                return null;
            }

            @Override
            public String getLocalFilePath() {
                return null;
            }

            @Override
            public List<TypeModel> parseRemoteData() {
                return TypeModel.readTypes(rawId);
            }

            @Override
            public List<TypeModel> readLocalData() {
                // A SQLException is printed and an empty list is returned, so a failed read looks
                // like an empty table rather than failing the handler.
                Connection instance = Connection.getInstance(AppApplication.get());
                try {
                    return instance.getTypeDao().queryForAll();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return new ArrayList<>();
            }

            @Override
            public TypeModel findInList(TypeModel object, List<TypeModel> list) {
                for (TypeModel typeModel : list) {
                    if (typeModel.getType() == object.getType()) {
                        return typeModel;
                    }
                }
                return null;
            }

            @Override
            public TypeModel mergeData(TypeModel item1, TypeModel item2) {
                // item1 is changed in place with item2's values and returned; the caller decides
                // which side is passed first.
                item1.merge(item2);
                return item1;
            }

            @Override
            public boolean update(TypeModel object) {
                // update and create both call save(), so one persistence path serves both inserts
                // and updates.
                return object.save();
            }

            @Override
            public boolean create(TypeModel object) {
                return object.save();
            }

            @Override
            public boolean delete(TypeModel object) {
                return object.delete();
            }
        };

        MergeTask<TypeModel> mergeTask = new MergeTask<>();
        return mergeTask.merge(mergeData);
    }

    /**
     * Same flow as the type preload, but stored rows come from FitnessTypeModel.findAll() instead
     * of a DAO query.
     */
    public boolean handleActionPreloadFitnessTypeData(final int rawId) {

        S3MergeRemoteAndLocalData.S3MergeData<FitnessTypeModel> mergeData = new S3MergeRemoteAndLocalData.S3MergeData<FitnessTypeModel>() {
            @Override
            public List<FitnessTypeModel> parseRemoteData() {
                return FitnessTypeModel.readFitnessTypes(rawId);
            }

            @Override
            public List<FitnessTypeModel> readLocalData() {
                return FitnessTypeModel.findAll();
            }

            @Override
            public FitnessTypeModel findInList(FitnessTypeModel object, List<FitnessTypeModel> list) {
                for (FitnessTypeModel typeModel : list) {
                    if (typeModel.getType() == object.getType()) {
                        return typeModel;
                    }
                }
                return null;
            }

            @Override
            public FitnessTypeModel mergeData(FitnessTypeModel item1, FitnessTypeModel item2) {
                // Fitness types merge through mergeRemoteFitnessType rather than the generic merge
                // used for TypeModel.
                item1.mergeRemoteFitnessType(item2);
                return item1;
            }

            @Override
            public boolean update(FitnessTypeModel object) {
                return object.save();
            }

            @Override
            public boolean create(FitnessTypeModel object) {
                return object.save();
            }

            @Override
            public boolean delete(FitnessTypeModel object) {
                return object.delete();
            }

            @Override
            public String getRemoteFileName() {
                return null;
            }

            @Override
            public String getLocalFilePath() {
                return null;
            }
        };

        MergeTask<FitnessTypeModel> mergeTask = new MergeTask<>();
        return mergeTask.merge(mergeData);
    }

    /**
     * Merges trainers from raw resource rawId with every stored trainer, matching on type and name
     * together.
     */
    public boolean handleActionPreloadTrainerData(final int rawId) {

        S3MergeRemoteAndLocalData.S3MergeData<TrainerModel> mergeData = new S3MergeRemoteAndLocalData.S3MergeData<TrainerModel>() {
            @Override
            public String getRemoteFileName() {
                return null;
            }

            @Override
            public String getLocalFilePath() {
                return null;
            }

            @Override
            public List<TrainerModel> parseRemoteData() {
                return TrainerModel.readTrainers(rawId);
            }

            @Override
            public List<TrainerModel> readLocalData() {
                Connection instance = Connection.getInstance(AppApplication.get());
                try {
                    return instance.getTrainerDao().queryForAll();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return new ArrayList<>();
            }

            @Override
            public TrainerModel findInList(TrainerModel object, List<TrainerModel> list) {
                // A trainer with a null or empty name never matches, so the merge treats it as
                // absent from the other list.
                if (TextUtils.isEmpty(object.getName())) {
                    return null;
                }
                for (TrainerModel trainerModel : list) {
                    // Example: type 2 "Alpha" matches a stored type 2 "Alpha". It matches neither
                    // a type 3 "Alpha" nor a type 2 "alpha", because equals is case-sensitive.
                    if (object.getType() == trainerModel.getType() &&
                        object.getName().equals(trainerModel.getName())) {
                        return trainerModel;
                    }
                }
                return null;
            }

            @Override
            public TrainerModel mergeData(TrainerModel item1, TrainerModel item2) {
                item1.mergeRemoteTrainer(item2);
                return item1;
            }

            @Override
            public boolean update(TrainerModel object) {
                return object.save();
            }

            @Override
            public boolean create(TrainerModel object) {
                return object.save();
            }

            @Override
            public boolean delete(TrainerModel object) {
                return object.delete();
            }
        };

        MergeTask<TrainerModel> mergeTask = new MergeTask<>();
        return mergeTask.merge(mergeData);
    }

    /**
     * Merges bundled sessions against a small fixed local set rather than every stored session.
     */
    public boolean handleActionPreloadSessionData(final int rawId) {
        S3MergeRemoteAndLocalData.S3MergeData<SessionModel> mergeData = new S3MergeRemoteAndLocalData.S3MergeData<SessionModel>() {
            @Override
            public String getRemoteFileName() {
                return null;
            }

            @Override
            public String getLocalFilePath() {
                return null;
            }

            @Override
            public List<SessionModel> parseRemoteData() {
                return SessionModel.readSessions(rawId);
            }

            @Override
            public List<SessionModel> readLocalData() {
                List<SessionModel> modelList = new ArrayList<>();
                // The local side holds at most two sessions: the ERG-titled and resistance-titled
                // sessions of type 4, each left out when not found. The list therefore has zero,
                // one or two entries.
                SessionModel ergtSession = SessionModel.findSessionFromTitleAndType(SessionModel.getERGTitle(), 4);
                if (ergtSession != null) {
                    modelList.add(ergtSession);
                }
                SessionModel resitSession = SessionModel.findSessionFromTitleAndType(SessionModel.getResistanceTitle(), 4);
                if (resitSession != null) {
                    modelList.add(resitSession);
                }
                return modelList;
            }

            @Override
            public SessionModel findInList(SessionModel object, List<SessionModel> list) {
                // A null incoming session matches nothing, and null entries in the list are
                // skipped.
                if (object == null) {
                    return null;
                }
                for (SessionModel sessionModel : list) {
                    if (sessionModel == null) {
                        continue;
                    }
                    boolean searchResult = false;
                    // A match needs a non-empty stored title equal to the incoming title, and both
                    // session types non-null with equal getType(). Example: title "X" with type 4
                    // matches a stored "X" of type 4, but not a stored "X" with no session type.
                    if (!TextUtils.isEmpty(sessionModel.getTitle()) &&
                        sessionModel.getTitle().equals(object.getTitle())) {
                        searchResult = true;
                    }
                    boolean searchSessionType = false;
                    if (sessionModel.getSessionType() != null && object.getSessionType() != null &&
                        sessionModel.getSessionType().getType() == object.getSessionType().getType()) {
                        searchSessionType = true;
                    }
                    if (searchResult && searchSessionType) {
                        return sessionModel;
                    }
                }
                return null;
            }

            @Override
            public SessionModel mergeData(SessionModel item1, SessionModel item2) {
                // Bundled sessions merge through mergePlistSession; the download path uses
                // mergeRemoteSession instead.
                item1.mergePlistSession(item2);
                return item1;
            }

            @Override
            public boolean update(SessionModel object) {
                return object.save();
            }

            @Override
            public boolean create(SessionModel object) {
                return object.save();
            }

            @Override
            public boolean delete(SessionModel object) {
                return object.delete();
            }
        };

        MergeTask<SessionModel> mergeTask = new MergeTask<>();
        return mergeTask.merge(mergeData);
    }

    /**
     * Merges trainers from the remote file fileName into all stored trainers, using the same
     * name-and-type matching as the bundled preload. parseRemoteData reads from
     * getLocalFilePath(), which formats fileName into Key.FILE_PRELOADED_SESSIONS_PATH. The result
     * is whatever S3MergeRemoteAndLocalData.merge reports.
     */
    public boolean handleActionDownloadTrainerData(final S3ClientManager clientManager,
                                                   final String fileName) {

        S3MergeRemoteAndLocalData.S3MergeData<TrainerModel> mergeData = new S3MergeRemoteAndLocalData.S3MergeData<TrainerModel>() {
            @Override
            public String getRemoteFileName() {
                return fileName;
            }

            @Override
            public String getLocalFilePath() {
                return String.format(Key.FILE_PRELOADED_SESSIONS_PATH, fileName);
            }

            @Override
            public List<TrainerModel> parseRemoteData() {
                return TrainerModel.readTrainers(getLocalFilePath());
            }

            @Override
            public List<TrainerModel> readLocalData() {
                Connection instance = Connection.getInstance(AppApplication.get());
                try {
                    return instance.getTrainerDao().queryForAll();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return new ArrayList<>();
            }

            @Override
            public TrainerModel findInList(TrainerModel object, List<TrainerModel> list) {
                // A trainer with a null or empty name never matches, so the merge treats it as
                // absent from the other list.
                if (TextUtils.isEmpty(object.getName())) {
                    return null;
                }
                for (TrainerModel trainerModel : list) {
                    if (object.getType() == trainerModel.getType() &&
                        object.getName().equals(trainerModel.getName())) {
                        return trainerModel;
                    }
                }
                return null;
            }

            @Override
            public TrainerModel mergeData(TrainerModel item1, TrainerModel item2) {
                item1.mergeRemoteTrainer(item2);
                return item1;
            }

            @Override
            public boolean update(TrainerModel object) {
                return object.save();
            }

            @Override
            public boolean create(TrainerModel object) {
                return object.save();
            }

            @Override
            public boolean delete(TrainerModel object) {
                return object.delete();
            }
        };

        // Each call builds its own merger around the S3ClientManager passed in, tagging the merge
        // with "download_trainer_data".
        S3MergeRemoteAndLocalData<TrainerModel> s3MergeRemoteAndLocalData = new S3MergeRemoteAndLocalData<>(clientManager);
        return s3MergeRemoteAndLocalData.merge(mergeData, "download_trainer_data");
    }

    /**
     * Merges sessions from the remote file fileName into the stored non-custom sessions. The
     * incoming list is read from the same formatted local path that getLocalFilePath returns.
     */
    public boolean handleActionDownloadSessionData(final S3ClientManager clientManager,
                                                   final String fileName) {
        S3MergeRemoteAndLocalData.S3MergeData<SessionModel> mergeData = new S3MergeRemoteAndLocalData.S3MergeData<SessionModel>() {
            @Override
            public String getRemoteFileName() {
                return fileName;
            }

            @Override
            public String getLocalFilePath() {
                return String.format(Key.FILE_PRELOADED_SESSIONS_PATH, fileName);
            }

            @Override
            public List<SessionModel> parseRemoteData() {
                return SessionModel.readSessions(getLocalFilePath());
            }

            @Override
            public List<SessionModel> readLocalData() {
                List<SessionModel> modelList = new ArrayList<>();
                Connection instance = Connection.getInstance(AppApplication.get());
                try {
                    // Unlike the bundled session preload, this reads every stored session but the
                    // rider's own (custom or imported), so the merge can neither match nor delete them.
                    for (SessionModel session : instance.getSessionDao().queryForAll()) {
                        if (!session.isPRECustom() && !session.isERGCustom() && !session.isResistanceCustom()) {
                            modelList.add(session);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return modelList;
            }

            @Override
            public SessionModel findInList(SessionModel object, List<SessionModel> list) {
                // An incoming session without a title or session type matches nothing. Stored
                // sessions must equal the title first, then have a non-null type with the same
                // getType(). Example: incoming "Y" of type 2 skips a stored "Z" and a stored "Y"
                // with no type, and returns a stored "Y" of type 2.
                if (TextUtils.isEmpty(object.getTitle())) {
                    return null;
                }
                if (object.getSessionType() == null) {
                    return null;
                }
                for (SessionModel sessionModel : list) {
                    if (!object.getTitle().equals(sessionModel.getTitle())) {
                        continue;
                    }
                    TypeModel sessionType = sessionModel.getSessionType();
                    if (sessionType != null && sessionType.getType() == object.getSessionType().getType()) {
                        return sessionModel;
                    }
                }
                return null;
            }

            @Override
            public SessionModel mergeData(SessionModel item1, SessionModel item2) {
                // Downloaded sessions merge through mergeRemoteSession, unlike the bundled path's
                // mergePlistSession.
                item1.mergeRemoteSession(item2);
                return item1;
            }

            @Override
            public boolean update(SessionModel object) {
                return object.save();
            }

            @Override
            public boolean create(SessionModel object) {
                return object.save();
            }

            @Override
            public boolean delete(SessionModel object) {
                return object.delete();
            }
        };

        // Each call builds its own merger around the S3ClientManager passed in, tagging the merge
        // with "download_session_data".
        S3MergeRemoteAndLocalData<SessionModel> s3MergeRemoteAndLocalData = new S3MergeRemoteAndLocalData<>(clientManager);
        return s3MergeRemoteAndLocalData.merge(mergeData, "download_session_data");
    }

    /**
     * LocalBroadcastManager delivers only inside this process, so receivers must register locally
     * for this exact action string.
     */
    private void notifyPreloadSuccess() {
        Intent intent = new Intent();
        intent.setAction("com.indoorroadcycling.cyclecoach.ACTION_PRELOAD_COMPLETED");
        LocalBroadcastManager.getInstance(AppApplication.get()).sendBroadcast(intent);
    }

    private void notifyPreloadFailure() {
        Intent intent = new Intent();
        intent.setAction("com.indoorroadcycling.cyclecoach.ACTION_PRELOAD_FAILURE");
        LocalBroadcastManager.getInstance(AppApplication.get()).sendBroadcast(intent);
    }

    /**
     * Logs "preload_data_failed" with a data_type parameter naming the failed action. It is called
     * only for recognised actions.
     */
    private void logLoadDataFailed(String from) {
        Bundle bundle = new Bundle();
        bundle.putString("data_type", from);
        AppApplication.get().getFirebaseAnalytics().logEvent("preload_data_failed", bundle);
    }

}
