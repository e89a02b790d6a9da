/*
 * Holds one segment best-time record, built from a recorded history and a segment, and stored as
 * an AchievementDb row found by segment id. The value starts as the history's time.
 * updateAchievement first checks that the history qualifies for the segment. It then creates a
 * type 8 row if none exists, or replaces the stored row only when the new value is lower.
 * isNotRead, read and delete all act on the same row looked up by segment id, and do nothing when
 * the segment or row is missing.
 */
package com.qualario.jetblackpro.models.achievement;

import android.content.Context;
import android.text.TextUtils;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.models.SegmentExploreModel;
import com.qualario.jetblackpro.utils.text.DateUtil;

class AchievementSegmentTime implements Achievement {

    private Context ctx;

    private HistoryModel history;

    private SegmentExploreModel segment;

    /**
     * Stays 0 when history is null, unless setValue is called. getValueReadable then shows a zero
     * time.
     */
    private float value;

    AchievementSegmentTime(Context context, HistoryModel history, SegmentExploreModel segment) {
        this.ctx     = context;
        this.history = history;

        if (history != null) {
            this.value = history.getTime();
        }

        this.segment = segment;
    }

    public void setValue(final float value) {
        this.value = value;
    }

    @Override
    public String getNameReadable() {
        if (history != null && !TextUtils.isEmpty(history.getTitle())) {
            return ctx.getString(R.string.best_time_segment_with_name, history.getTitle());
        }

        return ctx.getString(R.string.best_time_segment);
    }

    @Override
    public String getValueReadable() {
        // A zero or negative value is formatted as 0 rather than passed through.
        if (this.value > 0) {
            return DateUtil.IRC_timeFormatedStringWithTimeInterval((long) this.value);
        }

        return DateUtil.IRC_timeFormatedStringWithTimeInterval((long) 0);
    }

    @Override
    public boolean isNotRead() {
        boolean res = false;
        if (segment != null) {
            AchievementDb achievement = AchievementDb.findBySegment(segment.getId());
            if (achievement != null) {
                res = !achievement.isRead();
            }
        }

        return res;
    }

    @Override
    public void read() {
        if (segment != null) {
            AchievementDb achievement = AchievementDb.findBySegment(segment.getId());

            if (achievement != null) {
                achievement.setRead(true);
                achievement.save();
            }
        }
    }

    @Override
    public boolean delete() {
        boolean res = false;
        if (segment != null) {
            AchievementDb achievement = AchievementDb.findBySegment(segment.getId());
            if (achievement != null) {
                res = achievement.delete();
            }
        }

        return res;
    }

    @Override
    public boolean updateAchievement() {
        if (!canUpdateWithHistory()) {
            return false;
        }

        if (segment != null) {

            AchievementDb achievement = AchievementDb.findBySegment(segment.getId());

            if (achievement != null) {

                // Only a strictly smaller value replaces the row, so an equal time keeps the old
                // one. If the delete fails, the old row stays and false is returned.
                if (this.value < achievement.getValue()) {
                    if (achievement.delete()) {
                        return create();
                    }
                }

                return false;
            } else {
                return create();
            }
        }

        return false;
    }

    public boolean canUpdateWithHistory() {
        // History distance is multiplied by 1000 and compared with the segment distance less 300.
        // For example, 4.8 becomes 4800, which passes against a segment of 5000 (limit 4700) but
        // fails against 5100 (limit 4800.1 is not reached, limit is 4800, so it passes only at
        // equality). Time must also be above 0.
        return (history != null && segment != null && history.getTime() > 0
                && (history.getDistance() * 1000) >= (segment.getDistance() - 300));
    }

    /**
     * Every new row starts unread and stamped with the current time. The result is whatever save
     * reports.
     */
    protected boolean create() {
        AchievementDb achievement = new AchievementDb();

        achievement.setValue(this.value);
        achievement.setType(8);
        if (history != null) {
            achievement.setHistoryId(history.getId());
        }

        if (segment != null) {
            achievement.setSegmentId(segment.getId());
        }

        achievement.setRead(false);
        achievement.setCreateTime(System.currentTimeMillis());

        return achievement.save();
    }
}
