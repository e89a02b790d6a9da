/*
 * Display holder for one achievement: a title and value text, a selection flag and the source
 * Achievement. createFromAchievement fills it. Only the title and value travel through a Parcel,
 * so an unparceled instance has a null achievement and isSelected false.
 */
package com.qualario.jetblackpro.models.achievement;

import android.os.Parcel;
import android.os.Parcelable;

public class AchievementUI implements Parcelable {

    private String title;

    private String value;

    private boolean isSelected;

    private Achievement achievement;

    public AchievementUI() {
        this.title = "";
        this.value = "";
    }

    /**
     * The read order must match writeToParcel: title, then value.
     */
    protected AchievementUI(Parcel in) {
        title = in.readString();
        value = in.readString();
    }

    public static final Creator<AchievementUI> CREATOR = new Creator<AchievementUI>() {
        @Override
        public AchievementUI createFromParcel(Parcel in) {
            return new AchievementUI(in);
        }

        @Override
        public AchievementUI[] newArray(int size) {
            return new AchievementUI[size];
        }
    };

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public Achievement getAchievement() {
        return achievement;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(value);
    }

    /**
     * A null achievement yields empty title and value and no linked achievement.
     */
    public static AchievementUI createFromAchievement(Achievement achievement) {
        AchievementUI ui = new AchievementUI();
        if (achievement != null) {
            ui.title = achievement.getNameReadable();
            ui.value = achievement.getValueReadable();
            ui.achievement = achievement;
        }

        return ui;
    }
}
