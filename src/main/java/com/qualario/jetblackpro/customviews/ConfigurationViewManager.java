/*
 * Shared helper for configurable views. configuration reads the key from XML into a view when it
 * is constructed. wrapperOnClickListener decides at each click whether the view's real listener
 * runs or the not-allowed callback fires.
 */
package com.qualario.jetblackpro.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.listeners.OnConfigurationNotAllowed;
import com.qualario.jetblackpro.models.loopback.Setting;

/**
 * Configuration view configuration/interactions
 */
class ConfigurationViewManager {

    /**
     * Implemented by configurable views so the manager can store their key and find who to notify
     * when a tap is not allowed.
     */
    public interface Configuration {
        void setConfigurationKey(String key);
        String getConfigurationKey();
        OnConfigurationNotAllowed getOnConfigurationNotAllowed();
    }

    /**
     * Call from the view's constructor. A null or empty attribute throws IllegalArgumentException,
     * so every configurable view must declare a key.
     */
    public static void configuration(Configuration configuration, Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.ConfigurationView, 0, 0);
        String key = a.getString(0);
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Please setup a  key for configuration View");
        }

        configuration.setConfigurationKey(key);
    }

    /**
     * Setting.isAllow is checked on each click, not when the wrapper is made, so a change in
     * settings applies from the next tap.
     */
    static View.OnClickListener wrapperOnClickListener(final Configuration configurationView, final View.OnClickListener clickListener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String configurationKey = configurationView.getConfigurationKey();
                OnConfigurationNotAllowed onConfigurationNotAllowed = configurationView.getOnConfigurationNotAllowed();

                // A disallowed tap with no callback available does nothing and never reaches the
                // wrapped listener.
                if (!Setting.isAllow(configurationKey)) {
                    if (onConfigurationNotAllowed != null) {
                        onConfigurationNotAllowed.onNotAllowed(configurationKey);
                    }
                } else if (clickListener != null) {
                    // The wrapped listener gets the configurable view itself, so the Configuration
                    // must be a View. A cleared (null) listener makes an allowed click do nothing.
                    clickListener.onClick((View) configurationView);
                }
            }
        };
    }
}
