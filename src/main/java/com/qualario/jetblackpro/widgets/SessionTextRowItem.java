/*
 * Gives every placeholder row one text view, created by the string constructor; the resource-id
 * constructor builds the empty-section message from a section name and greys it.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;
import android.widget.TextView;

import com.qualario.jetblackpro.R;

/**
 * Base of the placeholder rows of the session list: one line of text.
 */
abstract class SessionTextRowItem extends BaseRowItem {

    protected TextView mText;

    SessionTextRowItem(Context context, String text) {
        super(context);
        mText = addText(this, 16, 1);
        mText.setText(text);
    }

    /**
     * Placeholder for a stored-session section that is still empty.
     */
    SessionTextRowItem(Context context, int sectionNameId) {
        this(context, context.getString(R.string.no_stored_sessions, context.getString(sectionNameId)));
        // Runs after this(...) because mText exists only once the other constructor has built it.
        mText.setTextColor(getResources().getColor(R.color.text_detail));
    }
}
