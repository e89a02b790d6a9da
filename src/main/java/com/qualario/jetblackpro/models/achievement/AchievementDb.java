/*
 * ORMLite entity for the Achievement table, one row per stored record. The static finders and the
 * instance save and delete each open the Connection and turn a SQLException into a printed stack
 * trace and a false, null or empty result. The type column holds one of the TYPE_ constants and
 * says which record a row is, and segment rows also carry segmentId. Callers look a row up by
 * type, then mark it read, delete it or replace it with a new one.
 */
package com.qualario.jetblackpro.models.achievement;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.databases.sqlite.Connection;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Achievement")
public class AchievementDb {
	/**
	 * These values are written to the type column, so changing one leaves rows already saved under
	 * the old value unmatched by findByType.
	 */
	public static final int TYPE_SPEED_10_SECS = 0;
	public static final int TYPE_SPEED_30_SECS = 1;
	public static final int TYPE_SPEED_1_MINS = 2;
	public static final int TYPE_POWER_10_SECS = 4;
	public static final int TYPE_POWER_30_SECS = 5;
	public static final int TYPE_POWER_1_MINS = 6;
	public static final int TYPE_POWER_5_MINS = 7;
	public static final int TYPE_SEGMENT_TIME = 8;
	public static final int TYPE_FTP = 9;
	public static final int TYPE_POWER_3_MINS = 10;
	public static final int TYPE_POWER_20_MINS = 11;
	/**
	 * The record figure that a new result must strictly exceed to replace this row.
	 */
	@DatabaseField
	private float value;
	/**
	 * Queried by the literal column name "type", so renaming this field breaks findByType,
	 * findAllByType and findBySegment.
	 */
	@DatabaseField
	private int type;
	@DatabaseField
	private int historyId;
	/**
	 * Matched by the literal name "segmentId" in findBySegment, and stays 0 for rows written by
	 * AchievementImp.create.
	 */
	@DatabaseField
	private int segmentId;
	@DatabaseField
	private boolean isRead;
	/**
	 * Assigned by the database on insert; createOrUpdate uses it to choose between inserting and
	 * updating.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private int id;
	@DatabaseField
	private long createTime;
	@DatabaseField
	private long updateTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getHistoryId() {
		return historyId;
	}

	public void setHistoryId(int historyId) {
		this.historyId = historyId;
	}

	public int getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(int segmentId) {
		this.segmentId = segmentId;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * Inserts when the id is not yet in the table and otherwise updates that row. Returns true
	 * only when a row was created or updated, and false when a SQLException is caught.
	 */
	public boolean save() {
		Connection conn = Connection.getInstance(AppApplication.get());
		try {
			Dao.CreateOrUpdateStatus status = conn.getAchievementDao()
					.createOrUpdate(this);
			if (status.isCreated() || status.isUpdated()) {
				return true;
			}
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the first row of the type, or null when none exists or the query fails. When several
	 * rows share a type, the database decides which one comes first.
	 */
	public static AchievementDb findByType(int type) {
		Connection conn = Connection.getInstance(AppApplication.get());
		try {
			QueryBuilder<AchievementDb, Integer> queryBuilder = conn
					.getAchievementDao().queryBuilder();
			queryBuilder.where().eq("type", type);
			return queryBuilder.queryForFirst();
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns every row of the type, or an empty list rather than null when the query fails.
	 */
	public static List<AchievementDb> findAllByType(int type) {
		Connection conn = Connection.getInstance(AppApplication.get());
		try {
			QueryBuilder<AchievementDb, Integer> queryBuilder = conn
					.getAchievementDao().queryBuilder();
			queryBuilder.where().eq("type", type);
			return queryBuilder.query();
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<AchievementDb>();
	}

	/**
	 * Matches both the segment-time type and segmentId, so rows of other types that carry the same
	 * segmentId are ignored.
	 */
	public static AchievementDb findBySegment(int segmentId) {
		Connection conn = Connection.getInstance(AppApplication.get());
		try {
			QueryBuilder<AchievementDb, Integer> queryBuilder = conn
					.getAchievementDao().queryBuilder();
			queryBuilder.where().eq("type", TYPE_SEGMENT_TIME).and()
					.eq("segmentId", segmentId);
			return queryBuilder.queryForFirst();
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes by the row's id and returns true only when at least one row was removed.
	 */
	public boolean delete() {
		Connection conn = Connection.getInstance(AppApplication.get());
		try {
			if (conn.getAchievementDao()
					.delete(this) > 0) {
				return true;
			}
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
}
