/*
 * Text row whose label comes from a string resource.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;

import com.qualario.jetblackpro.R;

/**
 * Row that adds a custom session.
 */
public class SessionAddCustomRowItem extends SessionTextRowItem {

    public SessionAddCustomRowItem(Context context) {
        // The string is resolved here and passed on as text, whereas SessionERGStoredItem passes
        // the resource id instead.
        super(context, context.getString(R.string.add_new_session));
    }
}
