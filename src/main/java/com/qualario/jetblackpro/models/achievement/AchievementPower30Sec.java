/*
 * Best power record over a 30-second window, stored under TYPE_POWER_30_SECS and labelled from the
 * best_power_30_secs string.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.HistoryModel;

public class AchievementPower30Sec extends AchievementPower {

	public AchievementPower30Sec(Context context, HistoryModel history) {
		super(context, history);
	}

	@Override
	public String getNameReadable() {
		return ctx.getString(R.string.best_power_30_secs);
	}

	/**
	 * A history needs a getTime() of at least 30000 to be evaluated.
	 */
	@Override
	float getIntervalAtSeconds() {
		return 30;
	}

	@Override
	int getType() {
		return AchievementDb.TYPE_POWER_30_SECS;
	}

}
