/*
 * Hides the soft keyboard through the InputMethodManager, using a window token taken from the
 * activity.
 */
package com.qualario.jetblackpro.utils.hardware;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    /**
     * Hides the soft keyboard of the activity's window.
     */
    public static void hideSoftKeyboard(Activity activity) {
        // With no focused view, the decor view still supplies the window token, so the call has a
        // token either way.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus()
                : activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
