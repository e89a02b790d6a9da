/*
 * Header row for the session list, shorter than an ordinary row, with white bold text on a solid
 * background.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import com.qualario.jetblackpro.R;

/**
 * Sticky section header of the session list; opaque, so the rows scroll under it.
 */
public class SessionHeaderItem extends BaseRowItem {

    public TextView mSessionHeaderText;

    public SessionHeaderItem(Context context) {
        super(context);
        // Replaces the 48 dp minimum height and 8 dp vertical padding set by BaseRowItem with
        // smaller values, so headers sit lower than the rows.
        setMinimumHeight(dp(32));
        setPadding(dp(12), dp(4), dp(12), dp(4));
        setBackgroundColor(getResources().getColor(R.color.layout_normal_color));
        mSessionHeaderText = addText(this, 14, 1);
        mSessionHeaderText.setTextColor(Color.WHITE);
        mSessionHeaderText.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
