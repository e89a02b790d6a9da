/*
 * Best-speed achievement over a 30-second window, stored under type code 1, with its own display
 * name.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.HistoryModel;

public class AchievementSpeed30Sec extends AchievementSpeed {

    public AchievementSpeed30Sec(Context context, HistoryModel history) {
        super(context, history);
    }

    @Override
    public String getNameReadable() {
        return ctx.getString(R.string.best_speed_30_secs);
    }

    @Override
    float getIntervalAtSeconds() {
        return 30;
    }

    @Override
    int getType() {
        return 1;
    }
}
