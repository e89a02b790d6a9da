/*
 * Shared base of the list rows built in code. The constructor sets the row's orientation,
 * centring, minimum height and padding, and subclasses then call addText and addImage from their
 * own constructors to append children from left to right.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualario.jetblackpro.utils.hardware.ConvertUtil;

/**
 * Base of the code-built list rows: a horizontal, vertically centred LinearLayout with padding,
 * and helpers that add its text and image views.
 */
abstract class BaseRowItem extends LinearLayout {

    BaseRowItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Sizes are given in dp and converted to pixels, so a row keeps the same physical size at
        // every screen density.
        setMinimumHeight(dp(48));
        setPadding(dp(12), dp(8), dp(12), dp(8));
    }

    protected int dp(float dp) {
        // The cast truncates the pixel value, e.g. 1.5 dp at a density giving 2.25 px becomes 2.
        return (int) ConvertUtil.convertDpToPixel(getContext(), dp);
    }

    /**
     * Adds text to the parent; a weight above 0 gives it that share of the free width.
     */
    protected <T extends TextView> T addText(LinearLayout parent, T text, float sizeSp, float weight) {
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        // A weighted view gets width 0, so the weight alone decides its width; e.g. weight 1
        // beside a weight-0 view takes all the width that view leaves free.
        parent.addView(text, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, weight));
        return text;
    }

    protected TextView addText(LinearLayout parent, float sizeSp, float weight) {
        return addText(parent, new TextView(getContext()), sizeSp, weight);
    }

    protected ImageView addImage(LinearLayout parent, int drawableId, float sizeDp) {
        ImageView image = new ImageView(getContext());
        image.setImageResource(drawableId);
        // The image is a square, sizeDp on each side.
        parent.addView(image, new LayoutParams(dp(sizeDp), dp(sizeDp)));
        return image;
    }
}
