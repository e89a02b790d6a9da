/*
 * Button that sets its own alpha from its state every time that state changes.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that shows its own pressed and disabled states by dimming, whatever its background.
 */
public class ButtonAutoSelector extends Button {

    public ButtonAutoSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Disabled wins over pressed: a disabled button stays at 0.4 even while it is touched.
        setAlpha(!isEnabled() ? 0.4f : isPressed() ? 0.6f : 1f);
    }
}
