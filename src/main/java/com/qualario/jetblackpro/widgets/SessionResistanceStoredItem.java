/*
 * Builds the same placeholder row as the PRE one, with the resistances section title put into the
 * empty-section text.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;

import com.qualario.jetblackpro.R;

/**
 * Row shown while no resistance session is stored.
 */
public class SessionResistanceStoredItem extends SessionTextRowItem {

    public SessionResistanceStoredItem(Context context) {
        super(context, R.string.resistances_title);
    }
}
