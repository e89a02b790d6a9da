/*
 * Best-speed achievement over a 10-second window, stored under type code 0, with its own display
 * name.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.HistoryModel;

public class AchievementSpeed10Sec extends AchievementSpeed {

    public AchievementSpeed10Sec(Context context, HistoryModel history) {
        super(context, history);
    }

    @Override
    public String getNameReadable() {
        return ctx.getString(R.string.best_speed_10_secs);
    }

    @Override
    float getIntervalAtSeconds() {
        return 10;
    }

    @Override
    int getType() {
        return 0;
    }
}
