/*
 * Plain TextView subclass that can be built both from code and from XML layouts.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view, used in layouts and in code-built rows.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    /**
     * The two-argument form is the one the layout inflater calls when the view is used in XML.
     */
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
