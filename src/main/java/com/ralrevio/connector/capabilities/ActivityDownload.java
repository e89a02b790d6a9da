/*
 * Capability for pulling recorded activities from a device. Summaries are fetched first, and full
 * activities are then requested for chosen summaries. The start methods return an
 * ActivityDownloadResult at once, while progress, completion and failure arrive later through
 * Listener callbacks. The boolean send methods and cancelDownload have matching Listener callbacks
 * that carry a success flag. ActivityCloseReason and ActivitySaveState turn numeric codes into
 * constants through SparseArrays filled at class load.
 */
package com.ralrevio.connector.capabilities;

import android.util.Pair;
import android.util.SparseArray;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

import java.util.Collection;
import java.util.List;

public interface ActivityDownload extends Capability {

    /**
     * success() tests only for SUCCESS, so every other value counts as not successful, including
     * both IN_PROGRESS values.
     */
    public enum ActivityDownloadResult {
        ACTIVITY_DOWNLOAD_IN_PROGRESS,
        BUSY,
        CONNECTION_ERROR,
        DECODING_ERROR,
        DEVICE_ERROR,
        OUT_OF_SEQUENCE_ERROR,
        SUCCESS,
        SUMMARY_DOWNLOAD_IN_PROGRESS,
        TIMEOUT,
        UNEXPECTED_ACTIVITY,
        UNRECOGNIZED_FORMAT,
        USER_CANCELLED;
        /**
         * Returns true if the download was successful.
         *
         * @return true if the download was successful.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Summaries and single activities each have a progress, a completion and a failure callback,
     * and failures carry an ActivityDownloadResult giving the cause.
     */
    public interface Listener {
        public void onActivityStarted(ActivitySummary json);
        public void onActivityEnded(TimeInstant timestamp, ActivityCloseReason reason, ActivitySaveState opCode);

        public void onGetCurrentSummary(boolean success, ActivitySummary att);
        public void onStopCurrentActivity(boolean success, ActivitySummary data);
        public void onCancelDownload(boolean success);
        public void onEraseActivities(boolean success);

        public void onDownloadSummariesProgress(int numberOfActivities);
        public void onDownloadSummaries(Collection<ActivitySummary> summaries);
        public void onDownloadSummariesFailed(ActivityDownloadResult type);

        public void onDownloadActivityProgress(ActivitySummary summary, int progress, int total);
        public void onDownloadActivity(ActivitySummary summary, Activity activity);
        public void onDownloadActivityFailed(ActivitySummary json, ActivityDownloadResult type);
    }

    public interface ActivitySample {
        public long getTimeMs();
        public int getHeartrateBpm();
        public int getCadenceRpm();
        public boolean hasDoubleTap();
    }

    public interface Activity {
        public ActivitySummary getActivitySummary();
        public List<ActivitySample> getActivitySamples();
    }

    public interface ActivitySummary {
        public ActivityType getActivityType();
        public TimeInstant getStartTime();
        public TimePeriod getDuration();
        public int getMotionCount();
        public Rate getAvgHeartrate();
    }

    /**
     * Constants are not declared in code order, so code and ordinal differ: NATURAL is the third
     * constant but has code 1, and fromCode(1) returns it.
     */
    public enum ActivityCloseReason {
        FORCED(2),
        MODIFIED(3),
        NATURAL(1),
        SHUTDOWN(4),
        UNKNOWN(0)
        ;
        /**
         * Filled without a duplicate check; SparseArray.put replaces, so if two constants shared a
         * code, the one declared later would be returned.
         */
        private static final SparseArray<ActivityCloseReason> CODE_LOOKUP = new SparseArray<ActivityCloseReason>();
        static {
            for (ActivityCloseReason e : ActivityDownload.ActivityCloseReason.values())
                CODE_LOOKUP.put(e.getCode(), e);
        }

        private final byte code;

        ActivityCloseReason(int code) {
            // Narrowed to a byte; getCode widens it back to int when it is used as the lookup key,
            // so codes 0 to 4 round-trip unchanged.
            this.code = (byte) code;
        }

        public byte getCode() {
            return this.code;
        }

        /**
         * Returns null for a code with no constant, for example fromCode(5).
         */
        public static ActivityCloseReason fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    public enum ActivitySaveState {
        /**
         * SAVED has code 0 and DISCARDED_LENGTH has code 1, the reverse of their declaration
         * order.
         */
        DISCARDED_LENGTH(1), SAVED(0);

        private static final SparseArray<ActivitySaveState> CODE_LOOKUP = new SparseArray<ActivitySaveState>();
        static {
            for (ActivitySaveState e : ActivityDownload.ActivitySaveState.values())
                CODE_LOOKUP.put(e.getCode(), e);
        }

        private final byte code;

        ActivitySaveState(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return this.code;
        }

        /**
         * Returns null for any code other than 0 or 1.
         */
        public static ActivitySaveState fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);

    public boolean isDownloading();
    public boolean isDownloadingSummaries();
    public boolean isDownloadingActivities();
    public ActivitySummary getCurrentSummary();
    public int getDownloadSummariesProgress();
    public Pair<Integer, Integer> getDownloadActivitiesProgress();

    /**
     * The result comes back at once, before any Listener callback; the outcome of a started
     * download arrives later through onDownloadSummaries or onDownloadSummariesFailed.
     */
    public ActivityDownloadResult downloadSummaries();
    /**
     * The outcome of each activity arrives later through onDownloadActivity or
     * onDownloadActivityFailed.
     */
    public ActivityDownloadResult downloadActivities(Collection<ActivitySummary> summaries);
    public ActivityDownloadResult downloadActivity(ActivitySummary summary);

    public boolean sendStopCurrentActivity(); // stops recording activity
    public boolean sendGetCurrentSummary();
    public boolean sendEraseActivities();
    public boolean cancelDownload();
}
