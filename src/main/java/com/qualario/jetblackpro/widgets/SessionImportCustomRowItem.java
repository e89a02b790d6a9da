/*
 * Shows the import-session label as a single text row, built through SessionTextRowItem's string
 * constructor.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;

import com.qualario.jetblackpro.R;

/**
 * Row that imports a session from a file.
 */
public class SessionImportCustomRowItem extends SessionTextRowItem {

    public SessionImportCustomRowItem(Context context) {
        super(context, context.getString(R.string.import_session));
    }
}
