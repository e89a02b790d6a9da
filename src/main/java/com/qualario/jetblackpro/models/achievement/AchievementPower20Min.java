/*
 * Best power record over a 20-minute window, stored under TYPE_POWER_20_MINS and labelled from the
 * best_power_20_mins string.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.HistoryModel;

public class AchievementPower20Min extends AchievementPower {

	public AchievementPower20Min(Context context, HistoryModel history) {
		super(context, history);
	}

	@Override
	public String getNameReadable() {
		return ctx.getString(R.string.best_power_20_mins);
	}

	/**
	 * A history needs a getTime() of at least 1200000 to be evaluated.
	 */
	@Override
	float getIntervalAtSeconds() {
		return 20 * 60;
	}

	@Override
	int getType() {
		return AchievementDb.TYPE_POWER_20_MINS;
	}

}
