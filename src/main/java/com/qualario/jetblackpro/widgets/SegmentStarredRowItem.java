/*
 * Row pairing a starred segment's name with its distance.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;
import android.widget.TextView;

import com.qualario.jetblackpro.R;

/**
 * Starred segment row: the segment name, then its distance.
 */
public class SegmentStarredRowItem extends BaseRowItem {

    public TextView mNameStarred;
    public TextView mDistanseStarred;

    public SegmentStarredRowItem(Context context) {
        super(context);
        mNameStarred = addText(this, 16, 1);
        // Weight 0 wraps the distance to its own width and the weight-1 name takes what is left,
        // so the distance stays at the right edge.
        mDistanseStarred = addText(this, 14, 0);
        mDistanseStarred.setTextColor(getResources().getColor(R.color.text_detail));
    }
}
