/*
 * Shared base for achievements: holds the context, the optional source history and the current
 * value. It maps read, unread checks, deletion and creation onto the AchievementDb row whose type
 * comes from the subclass's getType.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;

import com.qualario.jetblackpro.models.HistoryModel;

abstract class AchievementImp implements Achievement {
	protected HistoryModel history;
	protected float value;
	protected Context ctx;

	AchievementImp(Context context, HistoryModel history) {
		this.ctx = context;
		this.history = history;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public float getValue() {
		return value;
	}

	@Override
	public boolean isNotRead() {
		// True only when a row of this type exists and has not yet been marked read.
		AchievementDb saved = AchievementDb.findByType(getType());
		if (saved != null && !saved.isRead()) {
			return true;
		}
		return false;
	}

	@Override
	public void read() {
		AchievementDb savedAchie = AchievementDb.findByType(getType());
		if (savedAchie != null) {
			savedAchie.setRead(true);
			savedAchie.save();
		}
	}

	@Override
	public boolean delete() {
		AchievementDb savedAchie = AchievementDb.findByType(getType());
		if (savedAchie != null) {
			return savedAchie.delete();
		}
		return false;
	}

	/**
	 * Writes a new unread row stamped with the current time; historyId stays 0 when there is no
	 * history.
	 */
	protected boolean create() {
		AchievementDb savedAchie = new AchievementDb();
		savedAchie.setValue(value);
		savedAchie.setType(getType());
		if (history != null) {
			savedAchie.setHistoryId(history.getId());
		}
		savedAchie.setRead(false);
		savedAchie.setCreateTime(System.currentTimeMillis());
		return savedAchie.save();
	}

	abstract int getType();
}
