/*
 * A lock icon whose visibility is set once, at construction, from whether its XML configuration
 * key is allowed; it is not refreshed later. A missing key throws. INVISIBLE keeps the icon's
 * layout space when the key is allowed.
 */
package com.qualario.jetblackpro.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.loopback.Setting;

/**
 * Lock layout for a ConfigurationView
 */
public class ConfigurationLockImageView extends ImageView {

    public ConfigurationLockImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ConfigurationView, 0, 0);
        // Index 0 is the first attribute of the ConfigurationView styleable, the same one
        // ConfigurationViewManager reads.
        String key = a.getString(0);
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Please use a configuration key for ConfigurationLockView");
        }

        setVisibility(Setting.isAllow(key) ? View.INVISIBLE : View.VISIBLE);
    }
}
