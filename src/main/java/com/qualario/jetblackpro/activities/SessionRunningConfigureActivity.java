/*
 * Only hosts SessionRunningConfigureFragment, which is placed in the single container of
 * activity_host_one_fragment on every create.
 */
package com.qualario.jetblackpro.activities;

import android.os.Bundle;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.session.SessionRunningConfigureFragment;

/**
 * Hosts the dashboard configuration for the style set in AppApplication before it starts.
 */
public class SessionRunningConfigureActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_one_fragment);
        switchContent(new SessionRunningConfigureFragment());
    }
}
