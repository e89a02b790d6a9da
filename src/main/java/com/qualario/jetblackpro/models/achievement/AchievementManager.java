/*
 * Drives achievement updates after a workout and rebuilds achievement objects from stored rows for
 * display. updateAchievementFromHistory runs each speed, power, segment and FTP check against one
 * history, and when the FTP record improves it also saves a new FTPModel. The find methods create
 * an instance for each kind, fill its value and history from the matching AchievementDb row, and
 * skip kinds that have no row.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.models.FTPModel;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.SegmentExploreModel;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class AchievementManager {
	private Context ctx;

	public AchievementManager(Context context) {
		ctx = context;
	}

	/**
	 * Each check decides on its own whether to store a new record, and the segment check runs only
	 * when a segment is given. The FTP check is held in a variable because its return value and
	 * stored value feed the FTPModel below.
	 */
	public void updateAchievementFromHistory(HistoryModel history,
			SegmentExploreModel segment) {
		new AchievementSpeed10Sec(ctx, history).updateAchievement();
		new AchievementSpeed30Sec(ctx, history).updateAchievement();
		new AchievementSpeed1Min(ctx, history).updateAchievement();
		new AchievementPower10Sec(ctx, history).updateAchievement();
		new AchievementPower30Sec(ctx, history).updateAchievement();
		new AchievementPower1Min(ctx, history).updateAchievement();
		new AchievementPower3Min(ctx, history).updateAchievement();
		new AchievementPower5Min(ctx, history).updateAchievement();
		new AchievementPower20Min(ctx, history).updateAchievement();
		if (segment != null) {
			new AchievementSegmentTime(ctx, history, segment)
					.updateAchievement();
		}

		AchievementImp achievement = new AchievementFTP(ctx, history);
		// Returns true only when a new FTP row was created, which with the history constructor
		// requires a non-null history, so history is non-null inside this block.
		if (achievement.updateAchievement()) {
			FTPModel ftp = FTPModel.newFTP();
			// The stored value is divided by 0.93 to give the average power; for example, 279 W
			// becomes 300 W.
			ftp.setAvePower(achievement.getValue() / 0.93f);
			ftp.setAveHR(history.getHearRateAve());
			ftp.save();
			ftp.selectIfHighestAvePower();
		}
	}

	/**
	 * Runs only the FTP check, sourced from an FTPModel instead of a history, using the
	 * application context rather than ctx; its result is discarded.
	 */
	public void updateAchievementFTP(FTPModel ftp) {
		AchievementImp achievement = new AchievementFTP(AppApplication.get(),
				ftp);
		achievement.updateAchievement();
	}

	/**
	 * Collects the kinds whose stored row is unread: FTP first, then speed and power in fixed
	 * order, then the given segment's record. Returns an empty list when everything is read or
	 * nothing is stored.
	 */
	public List<Achievement> findAchievementsNotRead(
			SegmentExploreModel segment) {
		List<Achievement> achiList = new ArrayList<Achievement>();

		Achievement achiFTP = findAchievementFTPNotRead();
		if (achiFTP != null) {
			achiList.add(achiFTP);
		}
		// Each kind hits the database twice: once in findAchievement and again in isNotRead.
		Achievement achiSpeed10sec = findAchievement(AchievementSpeed10Sec.class);
		if (achiSpeed10sec != null && achiSpeed10sec.isNotRead()) {
			achiList.add(achiSpeed10sec);
		}
		Achievement achiSpeed30sec = findAchievement(AchievementSpeed30Sec.class);
		if (achiSpeed30sec != null && achiSpeed30sec.isNotRead()) {
			achiList.add(achiSpeed30sec);
		}
		Achievement achiSpeed1Min = findAchievement(AchievementSpeed1Min.class);
		if (achiSpeed1Min != null && achiSpeed1Min.isNotRead()) {
			achiList.add(achiSpeed1Min);
		}
		Achievement achiPower10sec = findAchievement(AchievementPower10Sec.class);
		if (achiPower10sec != null && achiPower10sec.isNotRead()) {
			achiList.add(achiPower10sec);
		}
		Achievement achiPower30sec = findAchievement(AchievementPower30Sec.class);
		if (achiPower30sec != null && achiPower30sec.isNotRead()) {
			achiList.add(achiPower30sec);
		}
		Achievement achiPower1Min = findAchievement(AchievementPower1Min.class);
		if (achiPower1Min != null && achiPower1Min.isNotRead()) {
			achiList.add(achiPower1Min);
		}
		Achievement achiPower3Min = findAchievement(AchievementPower3Min.class);
		if (achiPower3Min != null && achiPower3Min.isNotRead()) {
			achiList.add(achiPower3Min);
		}
		Achievement achiPower5Min = findAchievement(AchievementPower5Min.class);
		if (achiPower5Min != null && achiPower5Min.isNotRead()) {
			achiList.add(achiPower5Min);
		}
		Achievement achiPower20Min = findAchievement(AchievementPower20Min.class);
		if (achiPower20Min != null && achiPower20Min.isNotRead()) {
			achiList.add(achiPower20Min);
		}

		if (segment != null) {
			Achievement achiSegment = findSegmentAchievement(segment);
			if (achiSegment != null && achiSegment.isNotRead()) {
				achiList.add(achiSegment);
			}
		}

		return achiList;
	}

	/**
	 * Returns the FTP achievement only while its stored row is unread, otherwise null.
	 */
	public Achievement findAchievementFTPNotRead() {
		Achievement achie = findAchievement(AchievementFTP.class);
		if (achie != null && achie.isNotRead()) {
			return achie;
		}
		return null;
	}

	/**
	 * Like findAchievementsNotRead but ignores read status, and appends every stored segment-time
	 * row instead of one segment's row.
	 */
	public List<Achievement> findAllAchievements() {
		List<Achievement> achiList = new ArrayList<Achievement>();

		Achievement achiFTP = findAchievement(AchievementFTP.class);
		if (achiFTP != null) {
			achiList.add(achiFTP);
		}
		Achievement achiSpeed10sec = findAchievement(AchievementSpeed10Sec.class);
		if (achiSpeed10sec != null) {
			achiList.add(achiSpeed10sec);
		}
		Achievement achiSpeed30sec = findAchievement(AchievementSpeed30Sec.class);
		if (achiSpeed30sec != null) {
			achiList.add(achiSpeed30sec);
		}
		Achievement achiSpeed1Min = findAchievement(AchievementSpeed1Min.class);
		if (achiSpeed1Min != null) {
			achiList.add(achiSpeed1Min);
		}
		Achievement achiPower10sec = findAchievement(AchievementPower10Sec.class);
		if (achiPower10sec != null) {
			achiList.add(achiPower10sec);
		}
		Achievement achiPower30sec = findAchievement(AchievementPower30Sec.class);
		if (achiPower30sec != null) {
			achiList.add(achiPower30sec);
		}
		Achievement achiPower1Min = findAchievement(AchievementPower1Min.class);
		if (achiPower1Min != null) {
			achiList.add(achiPower1Min);
		}
		Achievement achiPower3Min = findAchievement(AchievementPower3Min.class);
		if (achiPower3Min != null) {
			achiList.add(achiPower3Min);
		}
		Achievement achiPower5Min = findAchievement(AchievementPower5Min.class);
		if (achiPower5Min != null) {
			achiList.add(achiPower5Min);
		}
		Achievement achiPower20Min = findAchievement(AchievementPower20Min.class);
		if (achiPower20Min != null) {
			achiList.add(achiPower20Min);
		}
		achiList.addAll(findAllSegmentAchievement());

		return achiList;
	}

	/**
	 * Builds the achievement through its public (Context, HistoryModel) constructor with a null
	 * history, then uses getType to find the stored row. It copies in the stored value and reloads
	 * the linked history by id. Returns null when no row exists or reflection fails, so every
	 * class passed here needs that public constructor.
	 */
	public <T extends AchievementImp> Achievement findAchievement(
			Class<T> achiClazz) {
		try {
			AchievementImp achievementImp = achiClazz.getConstructor(
					Context.class, HistoryModel.class).newInstance(
					AppApplication.get(), null);

			AchievementDb savedAchiev = AchievementDb
					.findByType(achievementImp.getType());
			if (savedAchiev != null) {
				// Set directly on the package-visible fields because the instance was built
				// without a value or history.
				achievementImp.value = savedAchiev.getValue();
				achievementImp.history = HistoryModel.get(savedAchiev
						.getHistoryId());
				return achievementImp;
			}
		} catch (NoSuchMethodException | SecurityException
				| InstantiationException | IllegalArgumentException
				| IllegalAccessException | InvocationTargetException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the segment's record with its stored value and linked history, or null when the
	 * segment is null or has no row.
	 */
	public AchievementSegmentTime findSegmentAchievement(
			SegmentExploreModel segment) {
		if (segment != null) {
			AchievementDb achievement = AchievementDb.findBySegment(segment
					.getId());
			if (achievement != null) {
				float time = achievement.getValue();
				HistoryModel history = HistoryModel.get(achievement
						.getHistoryId());
				AchievementSegmentTime achievementS = new AchievementSegmentTime(
						AppApplication.get(), history, segment);
				achievementS.setValue(time);
				return achievementS;
			}
		}
		return null;
	}

	/**
	 * One entry per stored segment row, built with no segment but with the stored value.
	 */
	public List<Achievement> findAllSegmentAchievement() {
		List<AchievementDb> listSavedAchievement = AchievementDb
				.findAllByType(AchievementDb.TYPE_SEGMENT_TIME);
		List<Achievement> listAchievement = new ArrayList<Achievement>();

		for (AchievementDb savedAchievement : listSavedAchievement) {
			if (savedAchievement != null) {
				HistoryModel history = HistoryModel.get(savedAchievement
						.getHistoryId());
				AchievementSegmentTime achievement = new AchievementSegmentTime(ctx,
						history, null);
				achievement.setValue(savedAchievement.getValue());
				listAchievement.add(achievement);
			}
		}

		return listAchievement;
	}
}
