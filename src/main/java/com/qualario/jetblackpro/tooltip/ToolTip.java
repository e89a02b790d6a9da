/*
 * Fluent holder for a tooltip's text, colour and shadow flag. Each with-method changes this
 * instance and returns it, so calls can be chained before the tooltip is shown.
 */
package com.qualario.jetblackpro.tooltip;

import android.graphics.Color;

/**
 * What a tooltip shows: its text, background colour and whether it casts a shadow.
 */
public class ToolTip {

    private String text;
    /**
     * The background colour is white unless withColor is called; the text stays null until
     * withText is called.
     */
    private int color = Color.WHITE;
    private boolean shadow;

    public ToolTip withText(String text) {
        this.text = text;
        return this;
    }

    public ToolTip withColor(int color) {
        this.color = color;
        return this;
    }

    public ToolTip withShadow() {
        this.shadow = true;
        return this;
    }

    public String getText() {
        return text;
    }

    public int getColor() {
        return color;
    }

    public boolean hasShadow() {
        return shadow;
    }
}
