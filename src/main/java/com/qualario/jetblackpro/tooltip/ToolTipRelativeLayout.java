/*
 * Layout that creates ToolTipView children on request; each child then places itself relative to
 * its anchor during layout.
 */
package com.qualario.jetblackpro.tooltip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Overlay layout that holds the tooltips; it has to cover the views the tooltips point at.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a tooltip above the view (below it when there is no room above) and returns it.
     */
    public ToolTipView showToolTipForView(ToolTip toolTip, View view) {
        ToolTipView toolTipView = new ToolTipView(getContext(), toolTip, view);
        // Wrap-content sizing lets the bubble measure to fit its text. Each call adds another
        // child, so repeated calls stack separate tooltips.
        addView(toolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return toolTipView;
    }
}
