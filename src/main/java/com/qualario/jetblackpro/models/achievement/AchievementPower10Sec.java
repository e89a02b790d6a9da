/*
 * Best power record over a 10-second window, stored under TYPE_POWER_10_SECS and labelled from the
 * best_power_10_secs string.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.HistoryModel;

public class AchievementPower10Sec extends AchievementPower {

	public AchievementPower10Sec(Context context, HistoryModel history) {
		super(context, history);
	}

	@Override
	public String getNameReadable() {
		return ctx.getString(R.string.best_power_10_secs);
	}

	/**
	 * A history needs a getTime() of at least 10000 to be evaluated.
	 */
	@Override
	float getIntervalAtSeconds() {
		return 10;
	}

	@Override
	int getType() {
		return AchievementDb.TYPE_POWER_10_SECS;
	}

}
