/*
 * Uses the resource-id constructor, so the row reads as the empty-section placeholder for PRE in
 * the detail colour.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;

import com.qualario.jetblackpro.R;

/**
 * Row shown while no PRE session is stored.
 */
public class SessionPREStoredItem extends SessionTextRowItem {

    public SessionPREStoredItem(Context context) {
        super(context, R.string.pre);
    }
}
