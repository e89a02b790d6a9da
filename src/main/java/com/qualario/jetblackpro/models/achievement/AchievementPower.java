/*
 * Base for best-power records over a fixed window, set by each subclass's getIntervalAtSeconds.
 * The history's workout file is turned into time and power pairs and passed with the window to
 * FindAchievementAlgorithm. The result replaces the stored row of the subclass's type only when it
 * is strictly higher.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;
import android.text.TextUtils;

import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.uploadsession.WorkoutFileHandler;
import com.qualario.jetblackpro.uploadsession.WorkoutRecorder;

import java.text.DecimalFormat;
import java.util.List;

abstract class AchievementPower extends AchievementImp {
	AchievementPower(Context context, HistoryModel history) {
		super(context, history);
	}

	/**
	 * Shows one decimal place; for example, 251.66 becomes "251.7 W".
	 */
	@Override
	public String getValueReadable() {
		return String.format("%s W",
				new DecimalFormat("#.#").format(value));
	}

	@Override
	public boolean updateAchievement() {
		if (canUpdateWithHistory()) {
			value = getValueFromHistory(history);
			if (value > Float.MIN_VALUE) {
				AchievementDb savedAchie = AchievementDb.findByType(getType());
				if (savedAchie != null) {
					if (value > savedAchie.getValue()) {
						if (savedAchie.delete()) {
							return create();
						}
					}
				} else {
					return create();
				}
			}
		}
		return false;
	}

	protected float getValueFromHistory(HistoryModel history) {
		return new FindAchievementAlgorithm(
				getTimeAndPowerFromHistory(history), getIntervalAtSeconds())
				.findMaxStableWholeInterval();
	}

	/**
	 * Row i holds the timestamp and power of the i-th recorded sample. A missing history, an empty
	 * workout file or null parsed data all give an empty array.
	 */
	protected float[][] getTimeAndPowerFromHistory(HistoryModel historyModel) {
		if (historyModel != null
				&& !TextUtils.isEmpty(historyModel.getWorkoutFile())) {
			WorkoutFileHandler wkHandler = WorkoutFileHandler.init(historyModel
					.getWorkoutFile());
			List<WorkoutRecorder> listWkRecorder = wkHandler.data;

			if (listWkRecorder == null) {
				return new float[0][];
			}

			float dataHistories[][] = new float[listWkRecorder.size()][];
			for (int i = 0, size = listWkRecorder.size(); i < size; i++) {
				dataHistories[i] = new float[2];
				dataHistories[i][0] = listWkRecorder.get(i).getTimeStamp();
				dataHistories[i][1] = listWkRecorder.get(i).getPower();
			}
			return dataHistories;
		}
		return new float[0][];
	}

	/**
	 * getTime() is compared against the window times 1000, so a 60-second window needs at least
	 * 60000; shorter sessions are never evaluated.
	 */
	protected boolean canUpdateWithHistory() {
		return history != null
				&& history.getTime() >= getIntervalAtSeconds() * 1000;
	}

	abstract float getIntervalAtSeconds();
}
