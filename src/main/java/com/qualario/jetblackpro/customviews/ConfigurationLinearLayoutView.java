/*
 * A LinearLayout whose clicks are gated by a configuration key taken from its XML attributes. The
 * constructor has ConfigurationViewManager read and store the key. Every click listener set on it
 * is wrapped, so taps reach the listener only when the key is allowed; otherwise they go to the
 * hosting context if it implements OnConfigurationNotAllowed.
 */
package com.qualario.jetblackpro.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.qualario.jetblackpro.listeners.OnConfigurationNotAllowed;

/**
 * Configurable LinearLayout view
 */
public class ConfigurationLinearLayoutView extends LinearLayout implements ConfigurationViewManager.Configuration {

    private String configurationKey;

    public ConfigurationLinearLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Throws IllegalArgumentException when the key attribute is missing or empty, which makes
        // inflation fail.
        ConfigurationViewManager.configuration(this, context, attrs);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Even a null listener is replaced by a non-null wrapper, so the view still reports
        // disallowed taps.
        super.setOnClickListener(ConfigurationViewManager.wrapperOnClickListener(this, l));
    }

    @Override
    public void setConfigurationKey(String key) {
        configurationKey = key;
    }

    @Override
    public String getConfigurationKey() {
        return configurationKey;
    }

    @Override
    public OnConfigurationNotAllowed getOnConfigurationNotAllowed() {
        // If the context is a wrapper rather than the implementing activity, this returns null and
        // disallowed taps are silently dropped.
        if (getContext() instanceof OnConfigurationNotAllowed) {
            return ((OnConfigurationNotAllowed) getContext());
        }

        return null;
    }

}
