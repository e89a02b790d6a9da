/*
 * Base for "best speed held over a fixed window" achievements. Each subclass supplies the window
 * length in seconds and a type code. updateAchievement reads the history's workout file into
 * [timestamp, speed] rows and runs FindAchievementAlgorithm over them. The stored row of that type
 * is replaced only when the new value is higher. The value, history, context, type and create come
 * from the inherited base class.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;
import android.text.TextUtils;

import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.uploadsession.WorkoutFileHandler;
import com.qualario.jetblackpro.uploadsession.WorkoutRecorder;
import com.qualario.jetblackpro.utils.Units;

import java.text.DecimalFormat;
import java.util.List;

abstract class AchievementSpeed extends AchievementImp {

    /**
     * @return interval to seconds - 10s, 30s, 1m...
     */
    abstract float getIntervalAtSeconds();

    AchievementSpeed(Context context, HistoryModel history) {
        super(context, history);
    }

    @Override
    public String getValueReadable() {

        String unitName = Units.unitTypeName(3);
        // Converts the stored value from unit 0 into the user's unit for unit type 3. It is
        // printed with at most two decimals, e.g. 12.5 becomes "12.5" followed by the unit name.
        float value = Units.convert(this.value, 0, UserDefaults.getInstance().unit(), 3);

        return String.format("%s %s", new DecimalFormat("#.##").format(value), unitName);
    }

    @Override
    public boolean updateAchievement() {
        if (canUpdateWithHistory()) {
            value = getValueFromHistory(history);
            // Float.MIN_VALUE is the algorithm's "no qualifying window" result, so only a real
            // result larger than it moves on to the database.
            if (value > Float.MIN_VALUE) {
                AchievementDb achievement = AchievementDb.findByType(getType());
                if (achievement != null) {
                    // Strictly higher only. If the delete fails, the old row stays and false is
                    // returned.
                    if (value > achievement.getValue()) {
                        // rewrite only when new value is higher
                        if (achievement.delete()) {
                            return create();
                        }
                    }
                } else {
                    return create();
                }
            }
        }

        return false;
    }

    public float getValueFromHistory(HistoryModel history) {
        FindAchievementAlgorithm algorithm = new FindAchievementAlgorithm(getTimeAndSpeedFromHistory(history),
                getIntervalAtSeconds());

        return algorithm.findMaxStableWholeInterval();
    }

    /**
     * Returns an empty array when there is no history, no workout file path, or no parsed data.
     * The algorithm then yields its no-result value.
     */
    public float[][] getTimeAndSpeedFromHistory(HistoryModel history) {
        float[][] timeAndSpeed;

        if (history != null && !TextUtils.isEmpty(history.getWorkoutFile())) {
            List<WorkoutRecorder> recorder = WorkoutFileHandler.init(history.getWorkoutFile()).data;
            if (recorder == null) {
                return new float[0][];
            }

            int size = recorder.size();
            timeAndSpeed = new float[recorder.size()][];

            for (int i = 0; i < size; i++) {
                timeAndSpeed[i] = new float[2];
                timeAndSpeed[i][0] = recorder.get(i).getTimeStamp();
                timeAndSpeed[i][1] = recorder.get(i).getSpeed();
            }
        } else {
            return new float[0][];
        }

        return timeAndSpeed;
    }

    /**
     * Check if history is longer than interval seconds
     */
    private boolean canUpdateWithHistory() {
        // The window in seconds is multiplied by 1000, so a 10-second window needs getTime() of at
        // least 10000.
        return history != null && history.getTime() >= (getIntervalAtSeconds() * 1000);
    }
}
