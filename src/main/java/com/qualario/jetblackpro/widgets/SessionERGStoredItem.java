/*
 * Text row labelled from a string resource.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;

import com.qualario.jetblackpro.R;

/**
 * Row shown while no ERG session is stored.
 */
public class SessionERGStoredItem extends SessionTextRowItem {

    public SessionERGStoredItem(Context context) {
        // Passes the resource id, not resolved text, to the SessionTextRowItem constructor.
        super(context, R.string.erg);
    }
}
