/*
 * Wraps a HistoryModel with display strings computed once in the constructor; a null date leaves
 * date and dateDetail null, and callers set indexOfHeader.
 */
package com.qualario.jetblackpro.models;

import com.qualario.jetblackpro.utils.text.DateUtil;
import com.qualario.jetblackpro.utils.text.StringUtil;

public class HistoryModelForListView {

    public HistoryModel historyModel;
    public String timeStr, date, dateDetail;
    public int indexOfHeader;

    public HistoryModelForListView(HistoryModel history) {
        this.historyModel = history;
        if (history.getDate() != null) {
            this.date = StringUtil.dateWithFormat("MMMM yyyy", history.getDate());
            this.dateDetail = StringUtil.dateWithFormat("MMMM dd, yyyy", history.getDate());
        }
        float time = history.getTime();
        // Zero or negative time gives an empty string; positive time is truncated to long before
        // formatting.
        if (time > 0)
            this.timeStr = DateUtil.IRC_timeFormatedStringWithTimeInterval((long) time);
        else
            this.timeStr = "";
    }
}
