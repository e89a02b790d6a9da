/*
 * Mutable holder pairing a measurement type with a hidden flag and an optional view; the fields
 * start as 0, false and null. Holding a View keeps that view, and its context, reachable for as
 * long as the model lives.
 */
package com.qualario.jetblackpro.models;

import android.view.View;

/**
 * One dashboard entry: a measurement type, its hidden flag and the view shown for it, if any.
 */
public class SessionConfigureDashboardModel {

    private int type;
    private boolean hidden;
    private View view;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
