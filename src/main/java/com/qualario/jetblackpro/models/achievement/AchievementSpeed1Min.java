/*
 * Best-speed achievement over a 60-second window, stored under type code 2, with its own display
 * name.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.HistoryModel;

public class AchievementSpeed1Min extends AchievementSpeed {

    public AchievementSpeed1Min(Context context, HistoryModel history) {
        super(context, history);
    }

    @Override
    public String getNameReadable() {
        return ctx.getString(R.string.best_speed_1_min);
    }

    @Override
    float getIntervalAtSeconds() {
        return 60;
    }

    @Override
    int getType() {
        return 2;
    }
}
