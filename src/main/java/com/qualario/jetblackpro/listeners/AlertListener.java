/*
 * Two-button dialog callback; each choice receives the dialog and a text string.
 */
package com.qualario.jetblackpro.listeners;

import android.app.Dialog;

@SuppressWarnings("javadoc")
public interface AlertListener {
    void onPositiveClick(Dialog dlg, String textbox);

    void onNegativeClick(Dialog dlg, String textbox);
}
