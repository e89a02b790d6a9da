/*
 * Shows the smart-trainer-sessions label as a single text row, using the plain string constructor
 * with normal text colour.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;

import com.qualario.jetblackpro.R;

/**
 * Row that leads to the smart trainer sessions.
 */
public class SessionNavigationCustomRowItem extends SessionTextRowItem {

    public SessionNavigationCustomRowItem(Context context) {
        super(context, context.getString(R.string.smart_trainer_sessions));
    }
}
