/*
 * Row holding one text view for the history title.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;
import android.widget.TextView;

/**
 * Row of the history popup: the history title.
 */
public class HistoryPopupRowItem extends BaseRowItem {

    public TextView title;

    public HistoryPopupRowItem(Context context) {
        super(context);
        // Weight 1 lets the title take the full width of the row.
        title = addText(this, 16, 1);
    }
}
