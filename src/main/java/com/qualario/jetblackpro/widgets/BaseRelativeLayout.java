/*
 * RelativeLayout base whose subclasses fill themselves from a layout resource.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose content is a layout resource inflated into it by initLayout.
 */
public class BaseRelativeLayout extends RelativeLayout {

    public BaseRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Inflates the layout with this view as its parent. Subclasses that build their content in
     * code override it to inflate nothing.
     */
    protected void initLayout(Context context, int layoutId) {
        // attachToRoot true adds the inflated views as children of this view, with their layout
        // params taken against it; a second call adds the content a second time.
        LayoutInflater.from(context).inflate(layoutId, this, true);
    }
}
