/*
 * Best power record over a one-minute window, stored under TYPE_POWER_1_MINS and labelled from the
 * best_power_1_min string.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.HistoryModel;

public class AchievementPower1Min extends AchievementPower {

	public AchievementPower1Min(Context context, HistoryModel history) {
		super(context, history);
	}

	@Override
	public String getNameReadable() {
		return ctx.getString(R.string.best_power_1_min);
	}

	/**
	 * A history needs a getTime() of at least 60000 to be evaluated.
	 */
	@Override
	float getIntervalAtSeconds() {
		return 60;
	}

	@Override
	int getType() {
		return AchievementDb.TYPE_POWER_1_MINS;
	}

}
