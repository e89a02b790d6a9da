/*
 * Styled once in the constructor from a ToolTip. Placement is recomputed in onLayout from the
 * screen coordinates of the parent and the anchor, so the bubble follows the anchor whenever
 * layout runs. A click detaches it before the listener runs.
 */
package com.qualario.jetblackpro.tooltip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualario.jetblackpro.utils.hardware.ConvertUtil;

/**
 * A tooltip bubble placed over its anchor view, centred on it and kept inside the parent. A click
 * removes it and tells the listener.
 */
@SuppressLint("ViewConstructor")
public class ToolTipView extends TextView implements View.OnClickListener {

    private final View anchor;
    private OnToolTipViewClickedListener listener;

    ToolTipView(Context context, ToolTip toolTip, View anchor) {
        super(context);
        this.anchor = anchor;
        // Eight dp converted to pixels serves as the padding, the corner radius and, when a shadow
        // is requested, the elevation.
        int padding = (int) ConvertUtil.convertDpToPixel(context, 8);
        setPadding(padding, padding, padding, padding);
        setText(toolTip.getText());
        setTextColor(Color.BLACK);
        GradientDrawable background = new GradientDrawable();
        background.setColor(toolTip.getColor());
        background.setCornerRadius(padding);
        setBackground(background);
        if (toolTip.hasShadow()) {
            setElevation(padding);
        }
        setOnClickListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View parent = (View) getParent();
        int[] parentLocation = new int[2];
        int[] anchorLocation = new int[2];
        parent.getLocationOnScreen(parentLocation);
        anchor.getLocationOnScreen(anchorLocation);
        // Subtracting the parent's screen position gives coordinates inside the parent; the bubble
        // is centred over the anchor and placed just above it.
        int x = anchorLocation[0] - parentLocation[0] + (anchor.getWidth() - getWidth()) / 2;
        int y = anchorLocation[1] - parentLocation[1] - getHeight();
        // Falls back to a position below the anchor when there is no room above it inside the
        // parent. That lower position is not checked against the parent's bottom edge.
        if (y < 0) {
            y = anchorLocation[1] - parentLocation[1] + anchor.getHeight();
        }
        // Clamped so the bubble stays inside the parent horizontally. For example, a parent width
        // of 1080, a bubble width of 300 and an anchor at 900 with width 100 give x = 800, which
        // is reduced to 780.
        setX(Math.max(0, Math.min(x, parent.getWidth() - getWidth())));
        setY(y);
    }

    public void setOnToolTipViewClickedListener(OnToolTipViewClickedListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the tooltip off its layout; a tooltip already removed stays removed.
     */
    public void remove() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public void onClick(View view) {
        // The view is removed before the listener runs, so the listener receives a detached view.
        remove();
        if (listener != null) {
            listener.onToolTipViewClicked(this);
        }
    }

    public interface OnToolTipViewClickedListener {
        void onToolTipViewClicked(ToolTipView toolTipView);
    }
}
