/*
 * Accumulates totals for a history list header; addTime rebuilds the time text on every call, and
 * the distance fields are set directly.
 */
package com.qualario.jetblackpro.models;

import com.qualario.jetblackpro.utils.text.DateUtil;

public class HistoryHeaderForListView {
    private float totalTime = 0.0f;
    public String totalDistanceWithUnit;
    public float totalDistance = 0.0f;
    public String date = "";
    public int totalSession = 0;
    private String totalTimeStr = "00:00";

    public void addTime(float session_time) {
        // The total keeps its fraction, but the cast to long drops it before formatting.
        this.totalTime += session_time;
        this.totalTimeStr = DateUtil.IRC_timeFormatedStringWithTimeInterval((long)this.totalTime);
    }

    public float getTotalTime() {
        return totalTime;
    }

    public String getTotalTimeStr() {
        return totalTimeStr;
    }
}
