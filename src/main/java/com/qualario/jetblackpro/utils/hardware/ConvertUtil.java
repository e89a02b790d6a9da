/*
 * Converts dp to pixels using the screen density; at density 2.0, 8 dp gives 16 px.
 */
package com.qualario.jetblackpro.utils.hardware;

import android.content.Context;
import android.util.TypedValue;

public class ConvertUtil {

    /**
     * Density-independent pixels to pixels on this screen.
     */
    public static float convertDpToPixel(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
