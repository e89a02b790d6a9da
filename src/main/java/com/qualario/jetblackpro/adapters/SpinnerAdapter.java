/*
 * Passes a string array and a text view layout straight to ArrayAdapter and adds no behavior of
 * its own, so each string becomes one spinner row.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A simple custom spinner adapter
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, int textViewResourceId,
                          String[] objects) {
        super(context, textViewResourceId, objects);
    }
}
