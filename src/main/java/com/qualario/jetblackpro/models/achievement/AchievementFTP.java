/*
 * Tracks the best FTP result, fed either from a workout history or from an FTPModel's average
 * power. With a history it uses the 20-minute window and FindAchievementFTPAlgorithm. With an
 * FTPModel it uses FitnessTestCalculation. A stored record is replaced only by a strictly higher
 * value.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.FTPModel;
import com.qualario.jetblackpro.models.FitnessTestCalculation;
import com.qualario.jetblackpro.models.HistoryModel;

import java.text.DecimalFormat;

public class AchievementFTP extends AchievementPower {
	private FTPModel ftp;

	public AchievementFTP(Context context, HistoryModel history) {
		super(context, history);
	}

	public AchievementFTP(Context context, FTPModel ftp) {
		super(context, null);
		this.ftp = ftp;
	}

	@Override
	int getType() {
		return AchievementDb.TYPE_FTP;
	}

	@Override
	public String getNameReadable() {
		return ctx.getString(R.string.ftp_upgrade);
	}

	@Override
	public String getValueReadable() {
		return String.format("%s W",
				new DecimalFormat("#").format(value));
	}

	@Override
	public boolean updateAchievement() {
		// Float.MIN_VALUE is the smallest positive float, so when neither source yields a value
		// the check below fails and nothing is written.
		value = Float.MIN_VALUE;
		if (history != null) {
			if (canUpdateWithHistory()) {
				value = getValueFromHistory(history);
			}
		} else if (ftp != null) {
			value = getValueFromFtp(ftp);
		}

		if (value > Float.MIN_VALUE) {
			AchievementDb savedAchie = AchievementDb.findByType(getType());
			if (savedAchie != null) {
				// An equal or lower value leaves the stored row untouched. Replacing deletes
				// first, and a failed delete returns false without creating a new row.
				if (value > savedAchie.getValue()) {
					if (savedAchie.delete()) {
						return create();
					}
				}
			} else {
				return create();
			}
		}
		return false;
	}

	@Override
	protected float getValueFromHistory(HistoryModel history) {
		return new FindAchievementFTPAlgorithm(
				getTimeAndPowerFromHistory(history), getIntervalAtSeconds())
				.findMaxStableWholeInterval();
	}

	private float getValueFromFtp(FTPModel ftp) {
		return FitnessTestCalculation.calculateFTPFromAvePower(ftp
				.getAvePower());
	}

	@Override
	float getIntervalAtSeconds() {
		return 20 * 60.0f;
	}

}
