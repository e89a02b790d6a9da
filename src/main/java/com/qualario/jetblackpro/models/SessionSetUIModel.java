/*
 * Holds one row of a session-set list: an effort value, a time, a comment, a head-line flag, the
 * underlying SessionSetModel and a type string, with TYPE_SET and TYPE_REST provided as its
 * values. Every field can be changed through its setter. Instances cross Android component
 * boundaries as a Parcelable: writeToParcel flattens the fields, and CREATOR calls the protected
 * Parcel constructor to rebuild them in the same order.
 */
package com.qualario.jetblackpro.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SessionSetUIModel implements Parcelable {

    public static final String TYPE_SET = "set";
    public static final String TYPE_REST = "rest";

    private float effort;
    private long time;
    private String comment;
    private boolean isHeadLine;
    private SessionSetModel sessionSet;
    private String type;

    public SessionSetUIModel(float effort, long time, String comment,
                             boolean isHeadLine, SessionSetModel sessionSet, String type) {
        this.effort = effort;
        this.time = time;
        this.comment = comment;
        this.isHeadLine = isHeadLine;
        this.sessionSet = sessionSet;
        this.type = type;
    }

    public float getEffort() {
        return effort;
    }

    public void setEffort(float effort) {
        this.effort = effort;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isHeadLine() {
        return isHeadLine;
    }

    public void setHeadLine(boolean headLine) {
        isHeadLine = headLine;
    }

    public SessionSetModel getSessionSet() {
        return sessionSet;
    }

    public void setSessionSet(SessionSetModel sessionSet) {
        this.sessionSet = sessionSet;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Writes effort, time, head-line flag, comment, set and type in that order; the Parcel
     * constructor must read them back in exactly the same order and with the same types.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.effort);
        dest.writeLong(this.time);
        // The boolean goes in as a single byte, 1 or 0. The reader treats any nonzero byte as
        // true.
        dest.writeByte(isHeadLine ? (byte) 1 : (byte) 0);
        dest.writeString(this.comment);
        // Uses writeSerializable, so SessionSetModel must implement Serializable. The whole object
        // graph is serialized into the parcel.
        dest.writeSerializable(this.sessionSet);
        dest.writeString(this.type);
    }

    protected SessionSetUIModel(Parcel in) {
        this.effort = in.readFloat();
        this.time = in.readLong();
        // Reads must follow the write order exactly: float, long, byte, string, serializable,
        // string. Any mismatch shifts every later read.
        this.isHeadLine = in.readByte() != 0;
        this.comment = in.readString();
        this.sessionSet = (SessionSetModel) in.readSerializable();
        this.type = in.readString();
    }

    /**
     * The Android parcel machinery uses CREATOR to rebuild single instances and to allocate typed
     * arrays.
     */
    public static final Parcelable.Creator<SessionSetUIModel> CREATOR = new Parcelable.Creator<SessionSetUIModel>() {
        @Override
        public SessionSetUIModel createFromParcel(Parcel source) {
            return new SessionSetUIModel(source);
        }

        @Override
        public SessionSetUIModel[] newArray(int size) {
            return new SessionSetUIModel[size];
        }
    };
}
