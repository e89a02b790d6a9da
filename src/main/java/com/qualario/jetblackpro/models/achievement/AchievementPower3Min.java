/*
 * Best power record over a three-minute window, stored under TYPE_POWER_3_MINS and labelled from
 * the best_power_3_mins string.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.HistoryModel;

public class AchievementPower3Min extends AchievementPower {

	public AchievementPower3Min(Context context, HistoryModel history) {
		super(context, history);
	}

	@Override
	public String getNameReadable() {
		return ctx.getString(R.string.best_power_3_mins);
	}

	/**
	 * A history needs a getTime() of at least 180000 to be evaluated.
	 */
	@Override
	float getIntervalAtSeconds() {
		return 3 * 60;
	}

	@Override
	int getType() {
		return AchievementDb.TYPE_POWER_3_MINS;
	}

}
