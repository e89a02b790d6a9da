/*
 * Best power record over a five-minute window, stored under TYPE_POWER_5_MINS and labelled from
 * the best_power_5_mins string.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.HistoryModel;

public class AchievementPower5Min extends AchievementPower {

	public AchievementPower5Min(Context context, HistoryModel history) {
		super(context, history);
	}

	@Override
	public String getNameReadable() {
		return ctx.getString(R.string.best_power_5_mins);
	}

	/**
	 * A history needs a getTime() of at least 300000 to be evaluated.
	 */
	@Override
	float getIntervalAtSeconds() {
		return 5 * 60;
	}

	@Override
	int getType() {
		return AchievementDb.TYPE_POWER_5_MINS;
	}

}
